package com.galdatix.jira.git.revisions;

import com.atlassian.jira.issue.index.IndexException;
import com.galdatix.jira.git.gitmanager.SingleGitManager;

import java.io.IOException;
import java.net.URISyntaxException;

/**
 * Applies repository changes to the revision index and removes entries from it.
 */
public interface RevisionIndexUpdater
{

    /**
     * Update the current index with any changes that have occurred since the last time this method was called
     * @param gitmanager                    the git manager to use to update
     * @throws java.io.IOException         if there are problems reading the repo
     * @throws com.atlassian.jira.issue.index.IndexException if there are problems writing the index
     */
    public void updateIndex(SingleGitManager gitmanager, ReindexProgressMonitor progressMonitor) throws IOException, IndexException, URISyntaxException;

    /**
     * Remove any entries with the specified repositoryId
     *
     * @param repositoryId the id of the repository to remove entries for
     * @throws java.io.IOException
     */
    public void remove(Integer repositoryId) throws IOException, IndexException;

    /**
     * Removes entries of the given repository that belong to the named branch.
     */
    public void removeEntriesByBranch(Integer repositoryId, String branchName) throws IOException, IndexException;
}
