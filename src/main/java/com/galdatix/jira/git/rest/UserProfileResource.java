/*
 * Serves a POST at /user-profile that lets the logged-in user change their own commit-email flag
 * and get back the resulting profile as JSON. Anonymous requests are rejected. The flag is then
 * written through UserProfileManager and read back. The response pairs it with the global
 * commit-notification setting from GlobalSettingsManager in one UserProfileData object under the
 * key "profile".
 */
package com.galdatix.jira.git.rest;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.galdatix.jira.git.exception.UnauthorizedException;
import com.galdatix.jira.git.globalsettings.GlobalSettingsManager;
import com.galdatix.jira.git.users.profile.UserProfileData;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/user-profile")
public class UserProfileResource {
    private final UserProfileManager userProfileManager;
    private final GlobalSettingsManager globalSettingsManager;
    private final JiraAuthenticationContext jiraAuthenticationContext;

    public UserProfileResource(UserProfileManager userProfileManager,
                               GlobalSettingsManager globalSettingsManager,
                               JiraAuthenticationContext jiraAuthenticationContext) {
        this.userProfileManager = userProfileManager;
        this.globalSettingsManager = globalSettingsManager;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateUserProfile(@FormParam("sendCommitEmails") boolean sendCommitEmails) throws Exception {
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        // This check has to run before the write, because setSendCommitEmails looks up the
        // logged-in user again by itself and does no null check of its own.
        if (user == null){
            throw new UnauthorizedException("Current user is null");
        }
        userProfileManager.setSendCommitEmails(sendCommitEmails);

        Map<String, Object> response = new HashMap<String, Object>();
        // The user's flag is read back from the settings store instead of echoing the request
        // parameter, so the response shows what was actually saved.
        response.put("profile", new UserProfileData(userProfileManager.getSendCommitEmails(),
                globalSettingsManager.getSendCommitNotificationEmails()));
        return Response.ok(response).build();
    }
}
