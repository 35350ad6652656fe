/*
 * Answers a REST request for pull-request information about a repository comparison and reports
 * the outcome in a JSON map. getPullRequestInfo hands its query parameters to a
 * CompareActionRequestHandler and asks it to validate them against the repository manager,
 * permission manager and i18n helper. Only when no validation errors come back does it run the
 * handler, passing this resource as its RedirectAware, and then read the pull-request data.
 * Failures in validation or execution are reported in the map under success and error rather than
 * as an HTTP error status.
 */
package com.galdatix.jira.git.rest;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.util.I18nHelper;
import com.galdatix.jira.git.GitPluginPermissionManager;
import com.galdatix.jira.git.comments.ReviewManager;
import com.galdatix.jira.git.gitmanager.MultipleGitRepositoryManager;
import com.galdatix.jira.git.gitviewer.compare.CompareActionRequestHandler;
import com.galdatix.jira.git.gitviewer.compare.RedirectAware;
import com.galdatix.jira.git.gitviewer.menu.UserRepoHistoryManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

@Path("/codereview")
public class CodereviewResource implements RedirectAware {
    private static Logger log = Logger.getLogger(CodereviewResource.class.getName());

    private final IssueService issueService;
    private final MultipleGitRepositoryManager multipleGitRepositoryManager;
    private final GitPluginPermissionManager permissionManager;
    private final I18nHelper i18n;
    private final UserRepoHistoryManager userRepoHistoryManager;

    protected final ReviewManager reviewManager;

    /**
     * Injected by JAX-RS; its context path is passed to the handler.
     */
    @Context
    ServletContext context;

    public CodereviewResource(IssueService issueService, ReviewManager reviewManager, MultipleGitRepositoryManager multipleGitRepositoryManager,
                              GitPluginPermissionManager permissionManager, I18nHelper i18n, UserRepoHistoryManager userRepoHistoryManager) {
        this.issueService = issueService;
        this.reviewManager = reviewManager;
        this.multipleGitRepositoryManager = multipleGitRepositoryManager;
        this.permissionManager = permissionManager;
        this.i18n = i18n;
        this.userRepoHistoryManager = userRepoHistoryManager;
    }

    @GET
    @Path("/pullrequestinfo")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getPullRequestInfo(@QueryParam ("issueKey") String issueKey,
                                         @QueryParam ("repoId") int repoId,
                                         @QueryParam ("baseBranchName") String baseBranchName,
                                         @QueryParam ("branchName") String branchName,
                                         @QueryParam ("baseTagName") String baseTagName,
                                         @QueryParam ("tagName") String tagName) throws Exception {

        // Null is passed for the first and eighth handler arguments, and the rest come straight
        // from the query. A missing repoId query parameter binds as 0, since the parameter is a
        // primitive int.
        CompareActionRequestHandler repoActionRequestHandler = new CompareActionRequestHandler(null, baseBranchName,
                baseTagName, issueKey, repoId, branchName, tagName, null, issueService, reviewManager, context.getContextPath());

        Map<String, Object> response = new HashMap<>();
        // Starts optimistic; each failure branch below overwrites success with false.
        response.put("success", true);

        repoActionRequestHandler.validateParameters(multipleGitRepositoryManager, permissionManager, i18n);
        // Validation must come first: the handler is executed only when its error list is empty.
        if (!repoActionRequestHandler.getValidationErrors().isEmpty()) {
            // Builds one message from the localized prefix followed by each validation error on
            // its own line, e.g. the prefix plus "\nerror A\nerror B".
            StringBuilder errorsBuilder = new StringBuilder(i18n.getText("bbb.gp.codereview.pullreq-info.rest.error"));
            for (String error : repoActionRequestHandler.getValidationErrors()) {
                errorsBuilder.append("\n").append(error);
            }
            response.put("success", false);
            response.put("error", errorsBuilder.toString());
        } else {
            try {
                repoActionRequestHandler.doExecute(permissionManager, userRepoHistoryManager, this);
                // Read inside the same try after doExecute, so a failed execution never adds
                // pullRequestInfo to the map.
                response.put("pullRequestInfo", repoActionRequestHandler.getPullRequestInfoData());
            } catch (Exception e) {
                log.error("Error processing parameters for PullRequest Info: " + e.getMessage(), e);
                response.put("success", false);
                // The exception message is appended directly after the localized prefix, with no
                // separator.
                response.put("error", i18n.getText("bbb.gp.codereview.pullreq-info.rest.error") + e.getMessage());
            }
        }

        // Every path that reaches here answers 200 OK, so clients must check the success flag.
        // Exceptions thrown by the handler constructor or by validateParameters are not caught and
        // leave the method.
        return Response.ok(response).build();
    }

    @Override
    public void processRedirect() throws IOException {

    }
}
