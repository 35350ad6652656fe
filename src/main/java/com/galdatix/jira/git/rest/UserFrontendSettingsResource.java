/*
 * Stores a settings payload for the current user under a frontend key, through POST
 * /user-frontend-settings/{frontendKey}. The request body is read as a raw string and passed
 * unchanged to the settings manager. A call with no current user fails with UnauthorizedException
 * before anything is stored.
 */
package com.galdatix.jira.git.rest;

import com.atlassian.jira.user.ApplicationUser;
import com.galdatix.jira.git.GitPluginPermissionManager;
import com.galdatix.jira.git.exception.UnauthorizedException;
import com.galdatix.jira.git.users.frontendsettings.KeyDoesNotExistException;
import com.galdatix.jira.git.users.frontendsettings.UserFrontendSettingsManager;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/user-frontend-settings")
public class UserFrontendSettingsResource {

    private final GitPluginPermissionManager gitPluginPermissionManager;
    private final UserFrontendSettingsManager userFrontendSettingsManager;

    public UserFrontendSettingsResource(GitPluginPermissionManager gitPluginPermissionManager, UserFrontendSettingsManager userFrontendSettingsManager) {
        this.gitPluginPermissionManager = gitPluginPermissionManager;
        this.userFrontendSettingsManager = userFrontendSettingsManager;
    }

    /**
     * The String parameter without an annotation receives the whole request body. success is set
     * only after the manager returns, so any exception from it skips the 200 response.
     */
    @POST
    @Path("/{frontendKey}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response setFrontendSettings(@PathParam("frontendKey") String frontendKey, String settings) throws UnauthorizedException, KeyDoesNotExistException {
        DefaultRestResponse result = new DefaultRestResponse();
        ApplicationUser user = gitPluginPermissionManager.getCurrentUser();
        if (user == null){
            throw new UnauthorizedException("Current user is null");
        }
        userFrontendSettingsManager.setFrontendSettings(user, frontendKey, settings);
        result.setSuccess(true);
        return Response.ok(result).build();
    }
}
