/*
 * Removes every sub-repository of one aggregated repository through the repository manager,
 * passing the includeFiles flag unchanged to each removal. It reports 0 as the repository being
 * processed, which BigReindexTask also uses for "none".
 */
package com.galdatix.jira.git.async;

import com.galdatix.jira.git.gitmanager.AggregatedGitManager;
import com.galdatix.jira.git.gitmanager.MultipleGitRepositoryManager;
import com.galdatix.jira.git.gitmanager.SingleGitManager;

public class CleanSubReposTask extends AsyncTask {
    private final MultipleGitRepositoryManager multipleRepoManager;
    private final AggregatedGitManager topRepository;
    private final boolean includeFiles;

    public CleanSubReposTask(AggregatedGitManager topRepository, boolean includeFiles, MultipleGitRepositoryManager multipleRepoManager) {
        super(topRepository.getId());
        this.multipleRepoManager = multipleRepoManager;
        this.topRepository = topRepository;
        this.includeFiles = includeFiles;
    }

    @Override
    Integer getCurrentProcessingRepoId() {
        return 0;
    }

    @Override
    public void run() {
        // The removals run one after another, and an exception in one removal stops the rest of
        // the loop.
        for (SingleGitManager repo : topRepository.getRepositories()) {
            multipleRepoManager.removeRepository(repo.getId(), includeFiles);
        }
    }
}
