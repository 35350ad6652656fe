/*
 * Upgrade task for model version 2 that copies pull requests and their review comments from the
 * old tables into the V2 tables. For each old pull request it creates a V2 row from its fields. It
 * then copies the comments that referenced the old id and points them at the new row's id. Last,
 * it removes the old id's entry from the pull request info index. The old rows are not deleted
 * here.
 */
package com.galdatix.jira.git.ao.upgrade.v2;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.google.common.collect.ImmutableMap;
import com.galdatix.jira.git.ao.model.PullRequestEntry;
import com.galdatix.jira.git.ao.model.PullRequestEntryV2;
import com.galdatix.jira.git.ao.model.ReviewComment;
import com.galdatix.jira.git.ao.model.ReviewCommentV2;
import com.galdatix.jira.git.revisions.PullRequestInfoIndexManager;

import java.io.IOException;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Migration patch to migrate tables from PullRequestEntry to PullRequestEntryV2
 */
public class PullRequestUpgradeV2 implements ActiveObjectsUpgradeTask {
    private static final Logger log = LoggerFactory.getLogger(PullRequestUpgradeV2.class);

    /**
     * Injected through the constructor and used only to drop index entries keyed by old pull
     * request ids.
     */
    private final PullRequestInfoIndexManager pullRequestInfoIndexManager;

    public PullRequestUpgradeV2(PullRequestInfoIndexManager pullRequestInfoIndexManager) {
        this.pullRequestInfoIndexManager = pullRequestInfoIndexManager;
    }

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("2");
    }

    @Override
    public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
        log.info("Started PullRequest upgrade task: copying table content");

        // All four entity types are migrated in one call, so both the old and the new tables exist
        // before any copying starts.
        ao.migrate(
                PullRequestEntry.class,
                ReviewComment.class,
                PullRequestEntryV2.class,
                ReviewCommentV2.class
        );

        long totalCount = 0;
        PullRequestEntry[] prEntities = ao.find(PullRequestEntry.class);
        ImmutableMap.Builder<String, Object> parameters;
        PullRequestEntryV2 pr;
        for (PullRequestEntry oldPullRequestEntry : prEntities) {
            // Keys are database column names, and a new builder is made for each pull request and
            // for each comment.
            parameters = ImmutableMap.<String, Object> builder()
                    .put("CREATE_TIME", oldPullRequestEntry.getCreateTime())
                    .put("ISSUE_ID", oldPullRequestEntry.getIssueId())
                    .put("REPO_ID", oldPullRequestEntry.getRepoId())
                    .put("FROM_TYPE", oldPullRequestEntry.getFromType())
                    .put("FROM_REF", oldPullRequestEntry.getFrom())
                    .put("TO_TYPE", oldPullRequestEntry.getToType())
                    .put("TO_REF", oldPullRequestEntry.getTo())
                    .put("STATE", oldPullRequestEntry.getState())
                    .put("AUTHOR", oldPullRequestEntry.getAuthor());
            // The new row gets its own generated id, which need not match the old id, so the
            // comments below are relinked to pr.getID().
            pr = ao.create(PullRequestEntryV2.class, parameters.build());

            // Comments are looked up by the old pull request id, with one query for each pull
            // request.
            ReviewComment[] oldReviewComments = ao.find(ReviewComment.class,
                    Query.select().where("PULL_REQUEST_ID = ?", oldPullRequestEntry.getID()));
            for (ReviewComment oldReviewComment : oldReviewComments) {
                parameters = ImmutableMap.<String, Object> builder()
                        .put("AUTHOR", oldReviewComment.getAuthor())
                        .put("COMMENT_TEXT", oldReviewComment.getText())
                        .put("COMMENT_TIME", oldReviewComment.getTime())
                        .put("REPO_ID", oldReviewComment.getRepoId())
                        .put("COMMIT", oldReviewComment.getCommit())
                        .put("FILENAME", oldReviewComment.getFilename())
                        .put("PULL_REQUEST_ID", pr.getID());
                // The nullable line numbers and created issue id are added only when present,
                // because ImmutableMap.Builder rejects null values.
                if (oldReviewComment.getOldLineNumber() != null) {
                    parameters.put("OLD_LINE_NUMBER", oldReviewComment.getOldLineNumber());
                }
                if (oldReviewComment.getNewLineNumber() != null) {
                    parameters.put("NEW_LINE_NUMBER", oldReviewComment.getNewLineNumber());
                }
                if (oldReviewComment.getCreatedIssueId() != null) {
                    parameters.put("CREATED_ISSUE_ID", oldReviewComment.getCreatedIssueId());
                }
                ao.create(ReviewCommentV2.class, parameters.build());
            }

            // An index failure is logged and the copy goes on, so the V2 row still exists while
            // the old index entry may remain.
            try {
                pullRequestInfoIndexManager.removePullRequestInfo(oldPullRequestEntry.getID());
            } catch (IOException exception) {
                log.error("Can't reset PR index", exception);
            }

            // The count is of pull requests copied, not of comments.
            totalCount++;
        }
        log.info("PullRequest upgrade task finished. Successful patched entities: " + totalCount);
    }
}
