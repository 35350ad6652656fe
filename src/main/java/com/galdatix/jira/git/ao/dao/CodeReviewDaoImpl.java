/*
 * Implements the code review contract on Active Objects. Every method builds a map of column
 * values, or a Query with positional ? parameters, and hands it to the injected ActiveObjects;
 * returned arrays are wrapped as fixed-size lists. Creation stamps the current time into
 * CREATE_TIME or COMMENT_TIME, and most list queries order by that time ascending, so results read
 * oldest first. Closing and opening a request reuse findRequestById, change only the STATE column
 * and then save.
 */
package com.galdatix.jira.git.ao.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.common.base.Functions;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.galdatix.jira.git.ao.model.PullRequestEntryV2;
import com.galdatix.jira.git.ao.model.PullRequestEntryV2.ConfType;
import com.galdatix.jira.git.ao.model.PullRequestEntryV2.State;
import com.galdatix.jira.git.ao.model.ReviewCommentV2;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;

public class CodeReviewDaoImpl implements CodeReviewDao {
    /**
     * This is the single gateway for every read and write, and the class holds no other state.
     */
    private final ActiveObjects ao;
    
    public CodeReviewDaoImpl(final ActiveObjects ao) {
        this.ao = ao;
    }
    
    @Override
    public PullRequestEntryV2 createRequest(long issueId, int repoId, ConfType fromType, String from, ConfType toType, String to, String author, State state) {
        // Guava's ImmutableMap builder rejects null values, so every argument here (refs, types,
        // state and author) must be non-null, or put throws a NullPointerException.
        final ImmutableMap.Builder<String, Object> parameters = ImmutableMap.<String, Object>builder()
                .put("CREATE_TIME", new Date())
                .put("ISSUE_ID", issueId)
                .put("REPO_ID", repoId)
                .put("FROM_TYPE", fromType)
                .put("FROM_REF", from)
                .put("TO_TYPE", toType)
                .put("TO_REF", to)
                .put("STATE", state)
                .put("AUTHOR", author);
        
        return this.ao.create(PullRequestEntryV2.class, parameters.build());
    }
    
    @Override
    public void closeRequest(int requestId) {
        final PullRequestEntryV2 request = this.findRequestById(requestId);
        
        // An unknown id is ignored silently, and the caller gets no signal that nothing was
        // closed.
        if (request == null) {
            return;
        }
        
        request.setState(State.CLOSED);
        
        request.save();
    }
    
    @Override
    public void openRequest(int requestId) {
        final PullRequestEntryV2 request = this.findRequestById(requestId);
        
        // Like closeRequest, this does nothing when the id has no row.
        if (request == null) {
            return;
        }
        
        request.setState(State.OPEN);
        
        request.save();
    }
    
    @Override
    public List<PullRequestEntryV2> findRequests(
            final int repoId,
            final ConfType fromType,
            final String from,
            final ConfType toType,
            final String to,
            final PullRequestEntryV2.State state) {
        
        // All six columns must match exactly. There is no order clause, so rows come back in
        // whatever order the database returns.
        final Query query = Query.select()
                .where("REPO_ID = ? AND FROM_TYPE = ? AND FROM_REF = ? AND TO_TYPE = ? AND TO_REF = ? AND STATE = ?", repoId, fromType, from, toType, to, state);
        
        final PullRequestEntryV2[] result = this.ao.find(PullRequestEntryV2.class, query);
        
        // Arrays.asList gives a fixed-size view, so callers cannot add or remove entries in the
        // returned list.
        return Arrays.asList(result);
    }
   
    @Override
    public PullRequestEntryV2 findRequestById(int requestId) {
        return this.ao.get(PullRequestEntryV2.class, requestId);
    }
    
    @Override
    public List<PullRequestEntryV2> findRequestsForIssue(long issueId) {
        // Sorted by creation time, so the oldest request for the issue comes first.
        final Query query = Query.select()
                .where("ISSUE_ID = ?", issueId)
                .order("CREATE_TIME ASC");
        
        final PullRequestEntryV2[] result = this.ao.find(PullRequestEntryV2.class, query);
        
        return Arrays.asList(result);
    }
    
    @Override
    public List<PullRequestEntryV2> findRequestsForIssue(long issueId, State state) {
        final Query query = Query.select()
                .where("ISSUE_ID = ? AND STATE = ?", issueId, state)
                .order("CREATE_TIME ASC");
        
        final PullRequestEntryV2[] result = this.ao.find(PullRequestEntryV2.class, query);
        
        return Arrays.asList(result);
    }
    
    @Override
    public List<PullRequestEntryV2> findAllOpenRequests() {
        // Returns open requests across all issues and repositories, in no set order.
        final Query query = Query.select()
                .where("STATE = ?", State.OPEN);
        
        final PullRequestEntryV2[] result = this.ao.find(PullRequestEntryV2.class, query);
        
        return Arrays.asList(result);
    }

    @Override
    public ReviewCommentV2 saveComment(Integer pullRequestId, String author, String commentText, Long createdIssueId, int repoId, String commitId, String filename, long oldLineNumber, long newLineNumber) {
        // Mandatory columns go in first. Author, text, commit and filename must be non-null,
        // because the immutable map builder refuses null values.
        final ImmutableMap.Builder<String, Object> parameters = ImmutableMap.<String, Object>builder()
                .put("AUTHOR", author)
                .put("COMMENT_TEXT", commentText)
                .put("COMMENT_TIME", new Date())
                .put("REPO_ID", repoId)
                .put("COMMIT", commitId)
                .put("FILENAME", filename)
                .put("OLD_LINE_NUMBER", oldLineNumber)
                .put("NEW_LINE_NUMBER", newLineNumber);

        // An absent optional link is left out of the map rather than stored as null, which the
        // builder would reject.
        if (pullRequestId != null) {
            parameters.put("PULL_REQUEST_ID", pullRequestId);
        }

        if (createdIssueId != null) {
            parameters.put("CREATED_ISSUE_ID", createdIssueId);
        }

        return this.ao.create(ReviewCommentV2.class, parameters.build());
    }

    @Override
    public boolean deleteComment(int commentId) {
        // Returns false when no comment has this id, and true after the row is deleted.
        final ReviewCommentV2 comment = this.ao.get(ReviewCommentV2.class, commentId);

        if (comment == null) {
            return false;
        }

        this.ao.delete(comment);

        return true;
    }

    @Override
    public void deleteCommentsByRepoId(int repoId) {
        final Query query = Query.select().where("REPO_ID = ?", repoId);

        // Each streamed row is reloaded by its id through getComment, and the reloaded entity is
        // the one that gets deleted.
        this.ao.stream(ReviewCommentV2.class, query, new EntityStreamCallback<ReviewCommentV2, Integer>() {
            @Override
            public void onRowRead(ReviewCommentV2 result) {
                final int commentId = result.getID();

                final ReviewCommentV2 entry = getComment(commentId);

                ao.delete(entry);
            }
        });
    }

    @Override
    public void updateComment(ReviewCommentV2 comment) {
        // Persists whatever setter changes the caller already made on the entity; nothing is
        // validated here.
        comment.save();
    }

    @Override
    public ReviewCommentV2 getComment(int commentId) {
        return this.ao.get(ReviewCommentV2.class, commentId);
    }

    @Override
    public List<ReviewCommentV2> listCommentsByFilename(String filename) {

        final Query query = Query.select()
                .where("FILENAME = ?", filename)
                .order("COMMENT_TIME ASC");

        return Arrays.asList(this.ao.find(ReviewCommentV2.class, query));
    }

    @Override
    public List<ReviewCommentV2> listCommentsByFilenameAndPullRequest(int pullRequestId, String filename) {

        final Query query = Query.select()
                .where("PULL_REQUEST_ID = ? AND FILENAME = ?", pullRequestId, filename)
                .order("COMMENT_TIME ASC");

        return Arrays.asList(this.ao.find(ReviewCommentV2.class, query));
    }

    @Override
    public List<ReviewCommentV2> listCommentsByPullRequest(int pullRequestId) {
        final Query query = Query.select()
                .where("PULL_REQUEST_ID = ?", pullRequestId)
                .order("COMMENT_TIME ASC");

        return Arrays.asList(this.ao.find(ReviewCommentV2.class, query));
    }

    @Override
    public List<ReviewCommentV2> listCommentsByCommitId(String commitId) {
        final Query query = Query.select()
                .where("COMMIT = ?", commitId)
                .order("COMMENT_TIME ASC");

        return Arrays.asList(this.ao.find(ReviewCommentV2.class, query));
    }

    @Override
    public List<ReviewCommentV2> listCommentsByCommitIds(Collection<String> commitIds) {
        // No ids means no comments, and returning early also avoids building an empty IN ()
        // clause.
        if (commitIds.isEmpty()) {
            return Collections.emptyList();
        }

        final Query query;

        // Above 1000 ids the filter becomes a chain of OR-ed equality tests instead of one IN
        // list; for example, two ids would read COMMIT = ? OR COMMIT = ?.
        if (commitIds.size() > 1000) {
            final String placeholder = Joiner.on(" OR ").join(Iterables.transform(commitIds, Functions.constant("COMMIT = ?")));
            query = Query.select().where(placeholder, commitIds.toArray());
        } else {
            // Functions.constant maps every id to the same placeholder, so three ids yield COMMIT
            // IN (?, ?, ?). The toArray call supplies the values in the same iteration order.
            final String placeholderCommaList = Joiner.on(", ").join(Iterables.transform(commitIds, Functions.constant("?")));
            query = Query.select().where("COMMIT IN (" + placeholderCommaList + ")", commitIds.toArray());
        }

        // Ordering is applied after either branch, so both forms return the oldest comment first.
        query.order("COMMENT_TIME ASC");

        return Arrays.asList(this.ao.find(ReviewCommentV2.class, query));
    }

    @Override
    public List<ReviewCommentV2> listCommentsByFilenameAndCommitId(String commitId, String filename) {

        final Query query = Query.select()
                .where("COMMIT = ? AND FILENAME = ?", commitId, filename)
                .order("COMMENT_TIME ASC");

        return Arrays.asList(this.ao.find(ReviewCommentV2.class, query));
    }

    @Override
    public List<ReviewCommentV2> listComments(final int repoId, final String commit, final String filename, final long oldLineNumber, final long newLineNumber) {

        // Matches one exact line position in one file of one commit; a comment saved with
        // different old or new line numbers is not found.
        final Query query = Query.select()
                .where("REPO_ID = ? AND COMMIT = ? AND FILENAME = ? AND OLD_LINE_NUMBER = ? AND NEW_LINE_NUMBER = ?", repoId, commit, filename, oldLineNumber, newLineNumber)
                .order("COMMENT_TIME ASC");

        return Arrays.asList(this.ao.find(ReviewCommentV2.class, query));
    }

    @Override
    public List<ReviewCommentV2> listComments() {

        // Returns every comment in the table, unfiltered and unordered.
        return Arrays.asList(this.ao.find(ReviewCommentV2.class));
    }

    /**
     * Returns the first element, or null for a null or empty array.
     */
    private PullRequestEntryV2 extractSingleEntry(final PullRequestEntryV2[] result) {
        if (result == null || result.length == 0) {
            return null;
        }
        
        return result[0];
    }
}
