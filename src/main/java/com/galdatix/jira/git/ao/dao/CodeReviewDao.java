/*
 * Persistence contract for code review data. Pull request entries link an issue and a repository
 * to a source and target ref, and carry an open or closed state. Review comments are anchored to a
 * repository, commit, file and old/new line pair, and may be tied to a pull request or a created
 * issue. Requests are created, switched between open and closed by id, and looked up by ref tuple,
 * issue or state. Comments are saved, updated, deleted one at a time or per repository, and listed
 * by several keys.
 */
package com.galdatix.jira.git.ao.dao;

import com.galdatix.jira.git.ao.model.PullRequestEntryV2;
import com.galdatix.jira.git.ao.model.ReviewCommentV2;

import java.util.Collection;
import java.util.List;

public interface CodeReviewDao {
    PullRequestEntryV2 createRequest(
            long issueId,
            int repoId,
            PullRequestEntryV2.ConfType fromType,
            String fromRef,
            PullRequestEntryV2.ConfType toType,
            String toRef,
            String author,
            PullRequestEntryV2.State state
    );
    
    void closeRequest(int requestId);
    
    void openRequest(int requestId);
    
    public List<PullRequestEntryV2> findRequests(
            int repoId,
            PullRequestEntryV2.ConfType fromType,
            String fromRef,
            PullRequestEntryV2.ConfType toType,
            String toRef,
            PullRequestEntryV2.State state
    );
    
    PullRequestEntryV2 findRequestById(int requestId);
    
    List<PullRequestEntryV2> findRequestsForIssue(long issueId);
    List<PullRequestEntryV2> findRequestsForIssue(long issueId, PullRequestEntryV2.State state);
    
    List<PullRequestEntryV2> findAllOpenRequests();


    /**
     * The pull request id and created issue id are boxed, so either may be null when the comment
     * has no such link.
     */
    ReviewCommentV2 saveComment(Integer pullRequestId, String author, String commentText, Long createdIssueId, int repoId, String commitId, String filename, long oldLineNumber, long newLineNumber);

    boolean deleteComment(int commentId);

    void deleteCommentsByRepoId(int repoId);

    void updateComment(ReviewCommentV2 comment);

    ReviewCommentV2 getComment(int commentId);

    List<ReviewCommentV2> listCommentsByFilename(String filename);

    List<ReviewCommentV2> listCommentsByFilenameAndPullRequest(int pullRequestId, String filename);

    List<ReviewCommentV2> listCommentsByPullRequest(int pullRequestId);

    List<ReviewCommentV2> listCommentsByCommitId(String commitId);

    List<ReviewCommentV2> listCommentsByCommitIds(Collection<String> commitIds);

    List<ReviewCommentV2> listCommentsByFilenameAndCommitId(String commitId, String filename);

    List<ReviewCommentV2> listComments(int repoId, String commit, String filename, long oldLineNumber, long newLineNumber);

    List<ReviewCommentV2> listComments();
}
