/*
 * Declares the review operations around pull requests and line comments: creating, opening,
 * closing and finding requests, deciding what may be done with them, and creating, editing,
 * deleting and finding comments. Results come back as the PullRequestData, OperationsStatusData
 * and CommentData values defined alongside, and the comment lists can be passed to
 * ConversationsMap.Builder.build.
 */
package com.galdatix.jira.git.comments;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.galdatix.jira.git.exception.AccessDeniedException;
import com.galdatix.jira.git.exception.operations.ImpossiblePullRequestOperationsException;
import com.galdatix.jira.git.exception.operations.OperationException;
import com.galdatix.jira.git.gitmanager.GitManager;

import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public interface ReviewManager
{
    /**
     * Declares ImpossiblePullRequestOperationsException for a request that cannot be created;
     * openRequest declares the same exception.
     */
    PullRequestData createRequest(long issueId, int repoId, String fromRef, String toRef, ApplicationUser user)
        throws ImpossiblePullRequestOperationsException;

    void closeRequest(int requestId);

    void closeRequestsForIssueIfRequired(Issue issue);

    void closeRequestsIfRequired();

    void openRequest(int requestId) throws ImpossiblePullRequestOperationsException;

    PullRequestData findOpenRequest(int repoId, String fromRef, String toRef);

    PullRequestData getRequestById(int requestId);

    List<PullRequestData> getRequestsForIssue(Issue issue);

    PullRequestData getOpenRequestForIssue(long issueId);

    /**
     * Returns one of the OperationsStatusData outcomes; this overload also takes the comparison
     * refs, repository and issue key, and may throw OperationException.
     */
    OperationsStatusData getOperationsStatus(PullRequestData request, String fromRef, Integer repoId, String toRef,
            String issueKey) throws OperationException;

    OperationsStatusData getOperationsStatus(PullRequestData request);

    boolean isCodeReviewAllowed(int requestId);

    boolean isCodeReviewAllowed(GitManager gitManager);

    void editComment(int commentId, String text, String filename, ApplicationUser user, HttpServletRequest req)
            throws AccessDeniedException;

    void deleteComment(int commentId, ApplicationUser user) throws AccessDeniedException;

    void deleteComments(int requestId, ApplicationUser user) throws AccessDeniedException;

    /**
     * The line numbers are primitive longs. For ConversationsMap.getConversation to find the
     * comment, an added line needs old number 0 and a deleted line needs new number 0, matching
     * its key rule.
     */
    CommentData createComment(Integer requestId, int repoId, String fromRef, String toRef, String commitId,
            String filename, long oldLineNumber, long newLineNumber, boolean useExistingRequest,
            ApplicationUser user, HttpServletRequest req, String text, String issueKey);

    List<CommentData> findCommentsByRevision(String revision);

    List<CommentData> findCommentsByRevisions(Collection<String> revisions);

    List<CommentData> findCommentsByRevisionAndFile(String revision, String filename);

    List<CommentData> findCommentsByPullRequest(PullRequestData request);

    List<CommentData> findCommentsByPullRequest(int id);

    List<CommentData> findCommentsByPullRequestAndFile(int id, String filename);

}
