/*
 * Holds the JSON key names of a pull request record. The indexer reads the repository and request
 * ids to build its index key, and scans title, description and both branch names for issue keys.
 */
package com.alnodex.common.indexer;

import javax.annotation.Nonnull;

public class PullRequestFields {

    @Nonnull
    public static final String REQUEST_ID = "requestId";
    @Nonnull
    public static final String MERGE_STATUS = "mergeStatus";
    @Nonnull
    public static final String REQUEST_STATE = "requestState";
    @Nonnull
    public static final String TITLE = "title";
    @Nonnull
    public static final String DESCRIPTION = "description";
    @Nonnull
    public static final String SOURCE_BRANCH = "sourceBranch";
    @Nonnull
    public static final String TARGET_BRANCH = "targetBranch";

    /**
     * Each pull request JSON must carry this key; its value is the first part of the
     * "repoId:requestId" index key.
     */
    @Nonnull
    public static final String INDEXER_REPO_ID = "repoId";
}
