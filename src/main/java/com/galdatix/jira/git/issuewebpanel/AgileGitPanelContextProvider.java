/*
 * Adapts the plugin-framework ContextProvider call for the Git issue panel. It takes the
 * JiraHelper and user out of the raw context, converts the user to an ApplicationUser, and hands
 * both to DevelopmentPanelProvider, which builds the panel's model.
 */
package com.galdatix.jira.git.issuewebpanel;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.ApplicationUsers;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.ContextProvider;

import java.util.Map;

public class AgileGitPanelContextProvider implements ContextProvider{

	private final DevelopmentPanelProvider developmentPanelProvider;

	public AgileGitPanelContextProvider(DevelopmentPanelProvider developmentPanelProvider) {
		this.developmentPanelProvider = developmentPanelProvider;
	}

	/**
	 * Takes no configuration parameters.
	 */
	@Override
	public void init(Map<String, String> map) throws PluginParseException {
	}

	public Map<String, Object> getContextMap(ApplicationUser applicationUser, JiraHelper jiraHelper) {
		return developmentPanelProvider.getContextMap(applicationUser, jiraHelper.getContextParams());
	}

	@Override
	public Map<String, Object> getContextMap(Map<String, Object> context) {
		// The context must carry a JiraHelper under "helper", because its context params are read
		// unconditionally in the overload above.
		JiraHelper jiraHelper = (JiraHelper) context.get("helper");
		ApplicationUser user = null;
		Object userObj = context.get("user");

		// the context may hold either a crowd User or an ApplicationUser
		try{
			// The cast is tried first. If the object is not a crowd User, the ClassCastException
			// moves control to the ApplicationUser cast. If it is neither type, that second cast
			// throws out of this method.
			User theUser = (User) userObj;
			user = ApplicationUsers.from(theUser);
		} catch (ClassCastException ex){
			user = (ApplicationUser) userObj;
		}

		return getContextMap(user, jiraHelper);
	}
}
