/*
 * Supplies the Velocity context for the user profile panel. Each render gets a new map with the
 * panel itself under "action" and a freshly built profile under "profile". Templates can then call
 * the public getters for resource keys, the base URL and the profile as JSON. Both the profile
 * object and the JSON are rebuilt from the two managers on every call, so they always show the
 * current stored values.
 */
package com.galdatix.jira.git.users.profile;

import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.ContextProvider;
import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.galdatix.jira.git.BuildProperties;
import com.galdatix.jira.git.globalsettings.GlobalSettingsManager;
import com.galdatix.jira.git.rest.UserProfileManager;
import com.galdatix.jira.git.utils.UrlManager;
import com.galdatix.jira.git.utils.json.ObjectMapperWithEscapes;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;

public class UserProfilePanel implements ContextProvider {

	private static final Logger log = Logger.getLogger(UserProfilePanel.class.getName());

	private final BuildProperties buildProperties;
	private final UserProfileManager userProfileManager;
	private final GlobalSettingsManager globalSettingsManager;
    private final UrlManager urlManager;

    public UserProfilePanel(BuildProperties buildProperties, UserProfileManager userProfileManager,
                            GlobalSettingsManager globalSettingsManager, UrlManager urlManager) {
		this.buildProperties = buildProperties;
		this.userProfileManager = userProfileManager;
		this.globalSettingsManager = globalSettingsManager;
        this.urlManager = urlManager;
    }

    /**
     * No init parameters are used, so the plugin descriptor's params are ignored.
     */
    @Override
	public void init(Map<String, String> params) throws PluginParseException {
	}

    @Override
    public Map<String, Object> getContextMap(Map<String, Object> initialContext) {
        Map<String, Object> context = new HashMap<>();
        // Exposes this object so the template can call getPluginResourceKey, getContextPath and
        // getUserProfileJson.
        context.put("action", this);
        context.put("profile", getUserProfileData());

        return context;
    }

    public String getPluginResourceKey(String resourceKey) {
        return buildProperties.getPluginResourceKey(resourceKey);
    }

    public String getContextPath() {
        return urlManager.getJiraBaseUrl();
    }

    @HtmlSafe
    public String getUserProfileJson() {
    	ObjectMapper objectMapper = new ObjectMapperWithEscapes();
        try {
			return objectMapper.writeValueAsString(getUserProfileData());
		} catch (Exception e) {
			log.error("Can't serialize data to Json. ", e);
			return null;
		}
    }

	private UserProfileData getUserProfileData() {
		// The first flag is the current user's setting and the second is the global notification
		// setting, matching the constructor's parameter order.
		return new UserProfileData(userProfileManager.getSendCommitEmails(),
                globalSettingsManager.getSendCommitNotificationEmails());
	}
}
