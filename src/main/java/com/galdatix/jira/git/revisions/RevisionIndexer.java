package com.galdatix.jira.git.revisions;

import com.galdatix.jira.git.gitmanager.SingleGitManager;
import com.galdatix.jira.git.globalsettings.GlobalSettingsManager;

import java.util.Collection;
import java.util.Date;
import java.util.UUID;

/**
 * Runs revision reindex jobs and exposes their progress, the repository being indexed and the
 * queued repositories.
 */
public interface RevisionIndexer {
    /**
     * Gets a value showing how far through the job this indexer has executed (between 0.0 and 100.0)
     * @return  the progress through the job between 0.0 and 100.0, where 100 means the job is complete. Returns
     * null if no job is running.
     */
    public Double getProgress();

    /**
     * Gets the progress monitor of the reindex.
     */
    public ReindexProgressMonitor getProgressMonitor();

    /**
     * Start date of the indexing job.
     */
    public Date getStartDate();

    /**
     * This indexer has a background job that automatically updates the index. This method returns whether that job is
     * currently running. Note that there may also be external calls to {@link #updateIndex} that are running without
     * triggering this indexers background job, which may not be returned as running here.
     * <p>
     * This method is for JIRA tasks that want to know if we are currently generating a revision index
     * (e.g. renderer tasks)
     */
    public boolean isRunning();

    /**
     * The id of the git repository currently indexing. The NO_REPOSITORY index is returned if indexing is not running.
     * @return a value representing the repository id.
     */
    public int getCurrentIndexingRepoId();

    /**
     * To be called when this indexer should clean itself up.
     */
    public void destroy();

    /**
     * Runs git GC on the specified repository
     * @param manager
     */
    public String doGc(SingleGitManager manager, GlobalSettingsManager globalSettingsManager, boolean forceRunEnabled);

    /**
     * Removes index entries for the given repository and returns a message, like the updateIndex
     * methods.
     */
    public String removeEntries(Integer repositoryId);
    /**
     * Performs an incremental update of the indexes for specified repositories.
     *
     * @param managers  the managers for the repos to update
     * @return a message describing the reindex task that has been queued, or null if an existing task is already running.
     */
    public String updateIndex(Collection<SingleGitManager> managers);

    /**
     * 
     * @param managers      the managers for the repos to update
     * @param fullReindex   whether or not to do a full reindex
     * @return a message describing the reindex task that has been queued, or null if an existing task is already running.
     */
    public String updateIndex(Collection<SingleGitManager> managers, boolean fullReindex, UUID taskId);

    /**
     * Reindexes the repository of the given manager.
     * <p>
     *     Note, if some entries already exist in the index for this manager, they will not be reindexed.
     * </p>
     * @param manager   the manager for the repos to update
     * @param fullReindex   whether or not to do a full reindex
     * @return a message describing the reindex task that has been queued, or null if an existing task is already running.
     */
    public String updateIndex(SingleGitManager manager, boolean fullReindex);

    /**
     * Ids of repositories queued for indexing.
     */
    public Collection<Integer> getQueuedRepositories();

}
