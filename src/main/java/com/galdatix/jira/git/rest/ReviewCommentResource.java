/*
 * Serves REST endpoints under /review for creating, closing and reopening pull requests, querying
 * which pull request operations are possible, and adding, editing, deleting and listing review
 * comments. Every endpoint except the status query first gets the current user from
 * GitPluginPermissionManager and checks read access, whether general, per issue or per repository,
 * before handing the work to ReviewManager. Listing instead reads CodeReviewDao directly and turns
 * each entity into CommentData through COMMENT_TO_DATA. Pull request endpoints signal failure by
 * throwing, while comment endpoints catch failures and return a map holding either "comment" or
 * "error".
 */
package com.galdatix.jira.git.rest;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.user.ApplicationUser;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.galdatix.jira.git.GitPluginPermissionManager;
import com.galdatix.jira.git.ao.dao.CodeReviewDao;
import com.galdatix.jira.git.ao.model.ReviewCommentV2;
import com.galdatix.jira.git.comments.CommentData;
import com.galdatix.jira.git.comments.OperationsStatusData;
import com.galdatix.jira.git.comments.PullRequestData;
import com.galdatix.jira.git.comments.ReviewManager;
import com.galdatix.jira.git.exception.AccessDeniedException;
import com.galdatix.jira.git.exception.GitPluginException;
import com.galdatix.jira.git.exception.operations.ImpossiblePullRequestOperationsException;
import com.galdatix.jira.git.exception.operations.OperationException;
import com.galdatix.jira.git.exception.params.WrongParameterValueException;
import com.galdatix.jira.git.users.GitJiraUsersUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;

@Path("/review")
public class ReviewCommentResource {

    /**
     * Converts a stored comment into its response form, giving CommentData the user util and issue
     * manager to resolve related users and issues. The anonymous class reads those fields only
     * when apply runs, so it works even though this initializer runs before the constructor
     * assigns them.
     */
    private final Function<ReviewCommentV2, CommentData> COMMENT_TO_DATA = new Function<ReviewCommentV2, CommentData>() {
        @Override
        public CommentData apply(ReviewCommentV2 comment) {
                return CommentData.buildCommentData(comment, gitJiraUsersUtil, issueManager);
        }
    };


    private final CodeReviewDao codeReviewDao;
    private final ReviewManager reviewManager;
    private final IssueManager issueManager;
    private final GitPluginPermissionManager gitPluginPermissionManager;
    private final GitJiraUsersUtil gitJiraUsersUtil;

    /**
     * All collaborators are injected here and kept in final fields that every endpoint shares;
     * none is checked for null.
     */
    public ReviewCommentResource(CodeReviewDao codeReviewDao,
                                 ReviewManager reviewManager,
                                 IssueManager issueManager,
                                 GitPluginPermissionManager gitPluginPermissionManager,
                                 GitJiraUsersUtil gitJiraUsersUtil) {
        this.codeReviewDao = codeReviewDao;
        this.reviewManager = reviewManager;
        this.issueManager = issueManager;
        this.gitPluginPermissionManager = gitPluginPermissionManager;
        this.gitJiraUsersUtil = gitJiraUsersUtil;
    }

    @POST
    @Path("/pull-requests")
    @Produces({MediaType.APPLICATION_JSON})
    public PullRequestData createPullRequest(
            @FormParam("issueKey") String issueKey,
            @FormParam("repoId")int repoId,
            @FormParam("fromRef")String from,
            @FormParam("toRef")String to
    ) throws ImpossiblePullRequestOperationsException, OperationException, AccessDeniedException {
        ApplicationUser currentUser = gitPluginPermissionManager.getCurrentUser();
        // Access is checked against the raw key before the issue is looked up, so a caller without
        // access gets AccessDeniedException even for a key that does not exist.
        if (!gitPluginPermissionManager.hasReadAccess(issueKey, currentUser)){
            throw new AccessDeniedException();
        }
        Issue issue = issueManager.getIssueObject(issueKey);
        if (issue == null){
            // This exception is not declared in the throws clause, which the compiler only allows
            // for an unchecked exception; it carries a message key rather than display text.
            throw new WrongParameterValueException("bbb.gp.gitviewer.control-pull-request.error.issue.does.not.exist");
        }
        // The pull request is tied to the issue's numeric id, not its key.
        return reviewManager.createRequest(issue.getId(),repoId, from, to, currentUser);
    }

    @POST
    @Path("/pull-requests/close")
    @Produces({MediaType.APPLICATION_JSON})
    public Response closePullRequest(@FormParam("pullRequestId")int pullRequestId)
            throws ImpossiblePullRequestOperationsException, AccessDeniedException {
        // Shares the access check and manager call with closeRequest; openPullRequest repeats the
        // same pattern inline for reopening.
        return closeRequest(pullRequestId);
    }

    private Response closeRequest(int pullRequestId) throws AccessDeniedException {
        ApplicationUser currentUser = gitPluginPermissionManager.getCurrentUser();
        if (!hasReadAccessByPullRequest(pullRequestId, currentUser)){
            throw new AccessDeniedException();
        }
        reviewManager.closeRequest(pullRequestId);
        return Response.ok().build();
    }

    /**
     * Closing or opening needs general read access and, for a known pull request, read access to
     * its repository.
     */
    private boolean hasReadAccessByPullRequest(int pullRequestId, ApplicationUser user) {
        // When no pull request matches the id, request is null and only general read access is
        // required; the repository check applies only to a request that was found.
        PullRequestData request = reviewManager.getRequestById(pullRequestId);
        return gitPluginPermissionManager.hasReadAccess(user)
                && (request == null || gitPluginPermissionManager.hasReadAccessByRepository(request.getRepoId(), user));
    }


    @POST
    @Path("/pull-requests/open")
    @Consumes({MediaType.APPLICATION_FORM_URLENCODED})
    @Produces({MediaType.APPLICATION_JSON})
    public Response openPullRequest(@FormParam("pullRequestId")int pullRequestId) throws ImpossiblePullRequestOperationsException, AccessDeniedException {
        ApplicationUser currentUser = gitPluginPermissionManager.getCurrentUser();
        if (!hasReadAccessByPullRequest(pullRequestId, currentUser)){
            throw new AccessDeniedException();
        }
        reviewManager.openRequest(pullRequestId);
        return Response.ok().build();
    }

    @GET
    @Path("/pull-requests/status")
    @Produces({MediaType.APPLICATION_JSON})
    public OperationsStatusData getPullRequestOperationsStatus(@QueryParam("pullRequestId") String pullRequestIdStr,
                                                @QueryParam("issueKey") String issueKey,
                                                @QueryParam("repoId") Integer repoId,
                                                @QueryParam("fromRef") String from,
                                                @QueryParam("toRef") String to
    ) throws ImpossiblePullRequestOperationsException {
        // Stays null when pullRequestId is absent or blank, so the status is then worked out from
        // the issue, repository and refs alone. A non-numeric id such as "abc" makes
        // Integer.parseInt throw NumberFormatException.
        PullRequestData request = null;
        if (StringUtils.isNotBlank(pullRequestIdStr)) {
            request = reviewManager.getRequestById(Integer.parseInt(pullRequestIdStr));
        }
        // No access check is made before asking for the status.
        return reviewManager.getOperationsStatus(request, issueKey, repoId, from, to);
   }

    @POST
    @Path("/comments/for-pull-request")
    @Consumes({MediaType.APPLICATION_FORM_URLENCODED})
    @Produces({MediaType.APPLICATION_JSON})
    public Object addCommentForPullRequest(
            @FormParam("comment")    String comment,
            @FormParam("pullRequestId")int pullRequestId,
            @FormParam("newIssue")     boolean isNewIssue,
            @FormParam("filename")     String filename,
            @FormParam("repoId")       int repoId,
            @FormParam("commitId")     String commitId,
            @FormParam("oldLineNumber")long oldLineNumber,
            @FormParam("newLineNumber")long newLineNumber,
            @Context HttpServletRequest request
    )
    {
        // The JSON body gets an "error" entry on failure or a "comment" entry on success. An
        // absent form field bound to a primitive such as repoId or newLineNumber arrives as 0 or
        // false.
        Map<String, Object> result = new HashMap<>();
        ApplicationUser currentUser = gitPluginPermissionManager.getCurrentUser();
        if (!gitPluginPermissionManager.hasReadAccessByRepository(repoId ,currentUser)) {
            result.put("error", "Permissions denied");
            return result;
        }
        CommentData commentData = null;
        try {
            // The base revision, issue key and branch name are passed as null because a pull
            // request comment is anchored only to the pull request and commit.
            commentData = reviewManager.createComment(pullRequestId, repoId, commitId, null, comment, filename, oldLineNumber, newLineNumber, isNewIssue, currentUser, request,null, null);
        } catch (GitPluginException ex) {
            result.put("error", ex.getMessage());
            return result;
        }
        result.put("comment", commentData);
        return result;

    }

    @POST
    @Path("/comments/for-commit")
    @Consumes({MediaType.APPLICATION_FORM_URLENCODED})
    @Produces({MediaType.APPLICATION_JSON})
    public Object addCommentForCommit(
            @FormParam("comment")    String comment,
            @FormParam("newIssue")     boolean isNewIssue,
            @FormParam("filename")     String filename,
            @FormParam("repoId")       int repoId,
            @FormParam("commitId")     String commitId,
            @FormParam("oldLineNumber")long oldLineNumber,
            @FormParam("newLineNumber")long newLineNumber,
            @FormParam("issueKey")String issueKey,
            @Context HttpServletRequest request
    )
    {
        Map<String, Object> result = new HashMap<>();
        ApplicationUser currentUser = gitPluginPermissionManager.getCurrentUser();
        if (!gitPluginPermissionManager.hasReadAccessByRepository(repoId ,currentUser)) {
            result.put("error", "Permissions denied");
            return result;
        }
        // Rejects a request that asks for a new sub issue without a key: newIssue=true with
        // issueKey missing or "" returns the error before anything is created. The compare
        // endpoint makes no such check.
        if (isNewIssue && !StringUtils.isNotEmpty(issueKey)) {
            result.put("error", "issueKey is required to create new sub issue");
            return result;
        }
        CommentData commentData = null;
        try {
            // A null pull request id marks the comment as attached to a single commit, with no
            // base revision.
            commentData = reviewManager.createComment(null, repoId, commitId, null, comment, filename, oldLineNumber, newLineNumber, isNewIssue, currentUser, request, issueKey,null);
        } catch (GitPluginException ex) {
            result.put("error", ex.getMessage());
            return result;
        }
        result.put("comment", commentData);
        return result;

    }

    @POST
    @Path("/comments/for-compare-2-commits")
    @Consumes({MediaType.APPLICATION_FORM_URLENCODED})
    @Produces({MediaType.APPLICATION_JSON})
    public Object addCommentForCompare(
            @FormParam("comment")    String comment,
            @FormParam("newIssue")     boolean isNewIssue,
            @FormParam("filename")     String filename,
            @FormParam("repoId")       int repoId,
            @FormParam("commitIdBranchName")     String branchNameForEmailNotification,
            @FormParam("commitId")     String revisionB,
            @FormParam("baseCommitId") String revisionA,
            @FormParam("oldLineNumber")long oldLineNumber,
            @FormParam("newLineNumber")long newLineNumber,
            @FormParam("issueKey")String issueKey,
            @Context HttpServletRequest request
    )
    {
        Map<String, Object> result = new HashMap<>();
        ApplicationUser currentUser = gitPluginPermissionManager.getCurrentUser();
        // As in the other comment endpoints, only read access to the repository is needed to add a
        // comment.
        if (!gitPluginPermissionManager.hasReadAccessByRepository(repoId ,currentUser)) {
            result.put("error", "Permissions denied");
            return result;
        }
        CommentData commentData = null;
        try {
            // The form's commitId becomes the second revision and baseCommitId the first; the
            // extra branch name is passed last for use in email notification.
            commentData = reviewManager.createComment(null, repoId, revisionB, revisionA, comment, filename, oldLineNumber, newLineNumber, isNewIssue, currentUser, request, issueKey, branchNameForEmailNotification);
        } catch (GitPluginException ex) {
            result.put("error", ex.getMessage());
            return result;
        }
        result.put("comment", commentData);
        return result;

    }


    @DELETE
    @Path("/comments/{commentId}")
    @Produces({MediaType.APPLICATION_JSON})
    public Object deleteComment(@PathParam("commentId") int commentId) {
        Map<String, Object> result = new HashMap<>();
        ApplicationUser currentUser = gitPluginPermissionManager.getCurrentUser();
        // Only general read access is checked here; whether this user may remove this particular
        // comment is left to ReviewManager, whose AccessDeniedException maps to the same "Access
        // denied" text.
        if (!gitPluginPermissionManager.hasReadAccess(currentUser)) {
            result.put("error", "Access denied");
            return result;
        }

        try {
            // On success the returned map stays empty, which is how the caller tells success from
            // an "error" entry.
            reviewManager.deleteComment(commentId, currentUser);
        } catch (OperationException | WrongParameterValueException ex) {
            result.put("error", ex.getMessage());
        } catch (AccessDeniedException ex) {
            result.put("error", "Access denied");
        }
        return result;
    }

    @PUT
    @Path("/comments/{commentId}")
    @Produces({MediaType.APPLICATION_JSON})
    public Object editComment(@PathParam("commentId") int commentId,
                                @FormParam("text")String text,
                              @FormParam("baseCommitId") String baseCommitIdToBuildDiff,
                              @Context HttpServletRequest request) {
        Map<String, Object> result = new HashMap<>();
        ApplicationUser currentUser = gitPluginPermissionManager.getCurrentUser();
        // Editing uses the same two-level permission scheme as deletion.
        if (!gitPluginPermissionManager.hasReadAccess(currentUser)) {
            result.put("error", "Access denied");
            return result;
        }

        try {
            // The base commit id is forwarded so the manager can rebuild the diff for the edited
            // comment; an empty map again means success.
            reviewManager.editComment(commentId, text, baseCommitIdToBuildDiff, currentUser, request);
        } catch (OperationException | WrongParameterValueException ex) {
            result.put("error", ex.getMessage());
        } catch (AccessDeniedException ex) {
            result.put("error", "Access denied");
        }
        return result;
    }

    @GET
    @Path("/comments")
    @Produces({MediaType.APPLICATION_JSON})
    public Collection<CommentData> list() throws AccessDeniedException {
        ApplicationUser currentUser = gitPluginPermissionManager.getCurrentUser();
        if (!gitPluginPermissionManager.hasReadAccess(currentUser)) {
            // Unlike the comment-writing endpoints, this one throws on denied access rather than
            // returning an error map.
            throw new AccessDeniedException();
        }
        // Guava's filter and transform return live views, so the per-repository check and the
        // conversion run lazily each time the result is iterated, such as when it is serialized.
        // Comments from repositories the user cannot read are dropped rather than causing a
        // failure.
        return Collections2.transform(Collections2.filter(codeReviewDao.listComments(), new Predicate<ReviewCommentV2>() {
            @Override
            public boolean apply(ReviewCommentV2 comment) {
                return gitPluginPermissionManager.hasReadAccessByRepository(comment.getRepoId(), currentUser);
            }
        }), COMMENT_TO_DATA);
    }

}
