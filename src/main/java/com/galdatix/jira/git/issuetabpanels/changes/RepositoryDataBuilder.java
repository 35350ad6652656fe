/*
 * Builds RepositoryData for one repository at a time and reuses the result for each repository id.
 * Callers first set the current repository and the user's read access with setRepoInfo, then call
 * build. build returns the cached entry for that id, or assembles a new one from the repository
 * manager and stores it. The cache is keyed only by id, so a different read flag passed later for
 * an id that was already built does not change the data returned.
 */
package com.galdatix.jira.git.issuetabpanels.changes;

import com.galdatix.jira.git.gitmanager.MultipleGitRepositoryManager;
import com.galdatix.jira.git.gitmanager.SingleGitManager;
import com.galdatix.jira.git.weblinks.linkrenderer.GitLinkRenderer;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class RepositoryDataBuilder {

    private final MultipleGitRepositoryManager multipleGitRepositoryManager;
    private final long currentIndexingRepoId;
    private final Map<Integer, RepositoryData> cache = new HashMap<java.lang.Integer, com.galdatix.jira.git.issuetabpanels.changes.RepositoryData>();

    /**
     * These two fields act as a cursor set by setRepoInfo; build and _build use the most recently
     * set values.
     */
    private int repoId;
    private boolean isSourceReadableByUser;

    public RepositoryDataBuilder(MultipleGitRepositoryManager multipleGitRepositoryManager, long currentIndexingRepoId) {
        this.multipleGitRepositoryManager = multipleGitRepositoryManager;
        this.currentIndexingRepoId = currentIndexingRepoId;
    }

    public void setRepoInfo(int repoId, boolean isReadableByUser) {
        this.repoId = repoId;
        this.isSourceReadableByUser = isReadableByUser;
    }

    public RepositoryData build() {
        // A null lookup means the id has not been built yet. A built RepositoryData is never null,
        // so each id is assembled at most once per builder.
        if (cache.get(repoId) != null) {
            return cache.get(repoId);
        }

        RepositoryData res = _build();

        cache.put(repoId, res);

        return res;
    }

    public RepositoryData _build() {
        // The cast requires that the manager returns a SingleGitManager for this id.
        SingleGitManager repository = (SingleGitManager) multipleGitRepositoryManager.getGitManager(repoId);

        String repoDisplayName = repository.getDisplayName();
        boolean isHosted = repository.isHosted();
        // The int id widens to long for the comparison, so only the repository currently being
        // indexed is flagged.
        boolean isIndexing = currentIndexingRepoId == repoId;
        boolean isDiffEnabled = isSourceReadableByUser;
        // The Git viewer needs both the user's read access and the repository's own setting, while
        // the diff flag needs only read access.
        boolean isGitViewerEnabled = isSourceReadableByUser && repository.isGitViewerEnabled();
        GitLinkRenderer linkRenderer = repository.getLinkRenderer();
        Date lastIndexedDate = repository.getLastIndexedDate();
        return new RepositoryData(repoId, repoDisplayName, isHosted, isIndexing, isDiffEnabled, isGitViewerEnabled, repository.isSourcesDiffViewEnabled(),
                linkRenderer, lastIndexedDate, repository.getNonEmptyMainBranch(), repository.getOrigin());
    }

}
