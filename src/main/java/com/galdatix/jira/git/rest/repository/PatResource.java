/*
 * GET endpoint at /pat reporting which repositories the current user has a stored PAT for. It
 * reads the user from the permission manager and asks UserPatsManager for that user's map of
 * repository id to string. Only the map's keys go into the response, so the string values never
 * leave the server.
 */
package com.galdatix.jira.git.rest.repository;

import com.atlassian.jira.user.ApplicationUser;
import com.galdatix.jira.git.GitPluginPermissionManager;
import com.galdatix.jira.git.gitviewer.management.UserPatsManager;

import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/pat")
public class PatResource {

    private final GitPluginPermissionManager permissionManager;

    private final UserPatsManager userPatsManager;

    public PatResource(GitPluginPermissionManager permissionManager, UserPatsManager userPatsManager) {
        this.permissionManager = permissionManager;
        this.userPatsManager = userPatsManager;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getRepositoriesWithSetupPat() throws Exception {
        final ApplicationUser user = permissionManager.getCurrentUser();
        final Map<Integer, String> pats = userPatsManager.getPats(user);
        PatListResponse res = new PatListResponse();
        // keySet is a view of the map, passed on without copying.
        res.setRepoIds(pats.keySet());
        // Success is set to true unconditionally here; a failure in either manager propagates as
        // an exception instead.
        res.setSuccess(true);
        return Response.ok(res).build();
    }
}
