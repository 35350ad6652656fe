/*
 * Builds background tasks from injected services and queues them on the AsyncProcessor.
 * doBigReindex clears the last error on each given repository manager, then queues a
 * BigReindexTask. That task gets the collaborators, the async flag, whether the node is clustered
 * and, only when fireEvents is set, the event service. doScanning packs the connection settings
 * into ExternalServiceProperties and queues a ScanTrackedRepoTask. Both return whatever addTask
 * returns: the task UUID, or an empty string when the plugin is unlicensed.
 */
package com.galdatix.jira.git.async;

import com.atlassian.jira.cluster.ClusterManager;
import com.galdatix.jira.git.cluster.ClusterLockManager;
import com.galdatix.jira.git.cluster.event.EventService;
import com.galdatix.jira.git.cluster.event.EventServiceFactory;
import com.galdatix.jira.git.gitmanager.GitManager;
import com.galdatix.jira.git.gitmanager.MultipleGitRepositoryManager;
import com.galdatix.jira.git.integration.ExternalServiceFactory;
import com.galdatix.jira.git.integration.IntegrationType;
import com.galdatix.jira.git.revisions.AnalysersHistoryCache;
import com.galdatix.jira.git.revisions.RevisionIndexer;
import com.galdatix.jira.git.utils.I18nManager;

import java.util.Collection;

public class AsyncTaskHelperImpl implements AsyncTaskHelper {

    private final MultipleGitRepositoryManager multipleRepoManager;
    private final ExternalServiceFactory externalServiceFactory;
    private final RevisionIndexer revisionIndexer;
    private final AnalysersHistoryCache analysersHistoryCache;
    private final EventService eventService;
    private final AsyncProcessor asyncProcessor;
    private final I18nManager i18nManager;
    private final ClusterManager clusterManager;
    private final ClusterLockManager lockManager;

    public AsyncTaskHelperImpl(MultipleGitRepositoryManager multipleRepoManager, ExternalServiceFactory externalServiceFactory,
                               RevisionIndexer revisionIndexer, AnalysersHistoryCache analysersHistoryCache, EventServiceFactory eventServiceFactory,
                               AsyncProcessor asyncProcessor, I18nManager i18nManager, ClusterManager clusterManager, ClusterLockManager lockManager) {
        this.multipleRepoManager = multipleRepoManager;
        this.externalServiceFactory = externalServiceFactory;
        this.revisionIndexer = revisionIndexer;
        this.analysersHistoryCache = analysersHistoryCache;
        // The event service is taken from the factory once at construction and shared by every
        // reindex task.
        this.eventService = eventServiceFactory.getService();
        this.asyncProcessor = asyncProcessor;
        this.i18nManager = i18nManager;
        this.clusterManager = clusterManager;
        this.lockManager = lockManager;
    }

    @Override
    public String doBigReindex(Collection<GitManager> topRepositories, boolean async, boolean fireEvents) {
        // Errors are cleared before queuing, so they are cleared even if addTask then refuses the
        // task for lack of a licence.
        for (GitManager gitManager : topRepositories) {
            gitManager.clearLastError();
        }

        // Passing null instead of the event service is how fireEvents=false reaches the task;
        // cluster state is read on every call.
        BigReindexTask reindexTask = new BigReindexTask(
                topRepositories, async,
                multipleRepoManager, externalServiceFactory, revisionIndexer,
                analysersHistoryCache, fireEvents ? eventService : null, i18nManager, lockManager,  clusterManager.isClustered());

        // With async false this blocks until the reindex ends, and an exception from the task
        // propagates to the caller.
        return asyncProcessor.addTask(reindexTask, async);
    }

    @Override
    public String doScanning(IntegrationType type, String origin, String username, String password,
            String gitLabToken, boolean disableSslVerification, String gitLabScanQueryParams, String tfsCollection, boolean async) {
        // Arguments are passed by position, so their order must match the
        // ExternalServiceProperties constructor.
        final ExternalServiceFactory.ExternalServiceProperties props = new ExternalServiceFactory.ExternalServiceProperties(
                type,
                origin,
                username,
                password,
                gitLabToken,
                disableSslVerification,
                gitLabScanQueryParams,
                tfsCollection
        );
        ScanTrackedRepoTask task = new ScanTrackedRepoTask(props, externalServiceFactory, analysersHistoryCache, i18nManager);
        // As with reindexing, async false makes the caller wait for the scan to finish.
        return asyncProcessor.addTask(task, async);
    }

    @Override
    public AnalysersHistoryCache getAnalysersHistoryCache() {
        return analysersHistoryCache;
    }
}
