// Stand-in for com.atlassian.streams.spi.UserProfileAccessor: builds profiles from Jira's users; an unknown name gets a profile with that name only.
package com.atlassian.streams.spi;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserUtil;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.streams.api.UserProfile;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;

public class StubUserProfileAccessor implements UserProfileAccessor {
    private final UserUtil userUtil;
    private final ApplicationProperties applicationProperties;

    public StubUserProfileAccessor(UserUtil userUtil, ApplicationProperties applicationProperties) {
        this.userUtil = userUtil;
        this.applicationProperties = applicationProperties;
    }

    @Override
    public UserProfile getUserProfile(String username) {
        ApplicationUser user = username == null ? null : userUtil.getUserByName(username);
        if (user == null) {
            return new UserProfile(username, username, null, null);
        }
        URI profile;
        try {
            profile = URI.create(applicationProperties.getBaseUrl() + "/secure/ViewProfile.jspa?name="
                    + URLEncoder.encode(user.getName(), "UTF-8"));
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            profile = null;
        }
        return new UserProfile(user.getName(), user.getDisplayName(), user.getEmailAddress(), profile);
    }
}
