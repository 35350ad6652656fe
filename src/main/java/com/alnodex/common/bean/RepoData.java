/*
 * Immutable snapshot of one repository's settings and indexing state for display: every field is
 * final, filled once by the constructor and only read back through the getters.
 */
package com.alnodex.common.bean;

import java.util.Date;

import javax.annotation.Nullable;

/**
 * What a commit view shows of the repository the commit comes from. The id is kept as a string.
 */
public class RepoData {

    private final String repoId;
    private final String displayName;
    private final boolean indexing;
    private final boolean diffEnabled;
    private final boolean gitViewerEnabled;
    /**
     * The nullable fields are stored exactly as passed; no default replaces a null date, branch or
     * origin, so readers must check them.
     */
    @Nullable
    private final Date lastIndexedDate;
    @Nullable
    private final String masterBranch;
    @Nullable
    private final String origin;

    /**
     * Three booleans stand side by side (indexing, diffEnabled, gitViewerEnabled), so swapped
     * arguments still compile; keep their order in step with the callers.
     */
    public RepoData(String repoId, String displayName, boolean indexing, boolean diffEnabled,
                    boolean gitViewerEnabled, @Nullable Date lastIndexedDate, @Nullable String masterBranch,
                    @Nullable String origin) {
        this.repoId = repoId;
        this.displayName = displayName;
        this.indexing = indexing;
        this.diffEnabled = diffEnabled;
        this.gitViewerEnabled = gitViewerEnabled;
        this.lastIndexedDate = lastIndexedDate;
        this.masterBranch = masterBranch;
        this.origin = origin;
    }

    public String getRepoId() {
        return repoId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isIndexing() {
        return indexing;
    }

    public boolean isDiffEnabled() {
        return diffEnabled;
    }

    public boolean isGitViewerEnabled() {
        return gitViewerEnabled;
    }

    @Nullable
    public Date getLastIndexedDate() {
        return lastIndexedDate;
    }

    @Nullable
    public String getMasterBranch() {
        return masterBranch;
    }

    @Nullable
    public String getOrigin() {
        return origin;
    }
}
