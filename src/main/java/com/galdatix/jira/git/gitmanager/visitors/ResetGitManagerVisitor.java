/*
 * Clears the last indexed revisions of a repository, then reloads all managers from the database
 * and starts a big reindex for that repository. For an aggregated manager, each contained
 * repository is cleared without a reload, and the one reload and reindex happen for the aggregate.
 */
package com.galdatix.jira.git.gitmanager.visitors;

import com.galdatix.jira.git.async.AsyncTaskHelper;
import com.galdatix.jira.git.exception.GitPluginException;
import com.galdatix.jira.git.gitmanager.AggregatedGitManager;
import com.galdatix.jira.git.gitmanager.GitManager;
import com.galdatix.jira.git.gitmanager.MultipleGitRepositoryManager;
import com.galdatix.jira.git.gitmanager.SingleGitManager;
import com.galdatix.jira.git.gitmanager.SubGitManager;

import java.util.Collections;

public class ResetGitManagerVisitor implements Visitor {

    private final MultipleGitRepositoryManager repositoryManager;
    private final AsyncTaskHelper asyncTaskHelper;

    public ResetGitManagerVisitor(MultipleGitRepositoryManager repositoryManager, AsyncTaskHelper asyncTaskHelper) {
        this.repositoryManager = repositoryManager;
        this.asyncTaskHelper = asyncTaskHelper;
    }

    @Override
    public void visit(SingleGitManager gitManager) throws GitPluginException {
        resetGitManager(gitManager, true);
    }

    @Override
    public void visit(AggregatedGitManager gitManager) throws GitPluginException {
        // With three repositories, this makes four clear calls but only one database reload and
        // one doBigReindex, and that reindex covers only the aggregate manager.
        for (SingleGitManager singleGitManager : gitManager.getRepositories()) {
            resetGitManager(singleGitManager, false);
        }
        resetGitManager(gitManager, true);
    }

    @Override
    public void visit(SubGitManager gitManager) throws GitPluginException {
        resetGitManager(gitManager, true);
    }

    /**
     * shouldDbReload false skips both the database reload and the reindex, not only the reload.
     */
    private void resetGitManager(GitManager gitManager, boolean shouldDbReload) {
        repositoryManager.clearLastIndexedRevisionsForARepo(gitManager);
        if (shouldDbReload) {
            repositoryManager.loadGitManagersFromDatabase();
            asyncTaskHelper.doBigReindex(Collections.singletonList(gitManager), true, false);
        }
    }

}
