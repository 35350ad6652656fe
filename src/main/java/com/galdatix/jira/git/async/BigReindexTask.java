/*
 * Runs a full repository refresh in the background: it validates and activates the given top-level
 * repositories, re-syncs the sub-repository lists of the aggregated ones, then passes every
 * sub-repository to the revision indexer. onQueued records which repository ids are waiting and
 * announces them to observers as QUEUED. Later phases release those ids as DEQUEUED, aggregated
 * ones during synchronize and the rest after reindex. Progress goes to an analyser registered
 * under the task UUID. run must create that analyser before any setMonitorMessage call, and
 * filterValid relies on the monitor that setMonitorMessage installs.
 */
package com.galdatix.jira.git.async;

import com.atlassian.beehive.ClusterLock;
import com.google.common.collect.Collections2;
import com.galdatix.jira.git.cluster.ClusterLockManager;
import com.galdatix.jira.git.cluster.event.Event;
import com.galdatix.jira.git.cluster.event.EventService;
import com.galdatix.jira.git.gitmanager.AggregatedGitManager;
import com.galdatix.jira.git.gitmanager.GitManager;
import com.galdatix.jira.git.gitmanager.MultipleGitRepositoryManager;
import com.galdatix.jira.git.gitmanager.SingleGitManager;
import com.galdatix.jira.git.gitmanager.visitors.AggregatedGitManagerCollector;
import com.galdatix.jira.git.integration.ExternalServiceFactory;
import com.galdatix.jira.git.revisions.AnalysersHistoryCache;
import com.galdatix.jira.git.revisions.ReindexProgressAnalyser;
import com.galdatix.jira.git.revisions.ReindexProgressMonitor;
import com.galdatix.jira.git.revisions.RevisionIndexer;
import com.galdatix.jira.git.utils.I18nManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Big reindex task. It is running in asynchronous queue.
 */
public class BigReindexTask extends AsyncTask {
    private static final Logger log = LoggerFactory.getLogger(BigReindexTask.class);

    private final MultipleGitRepositoryManager multipleRepoManager;
    private final ExternalServiceFactory externalServiceFactory;
    private final RevisionIndexer revisionIndexer;
    private final EventService eventService;
    private final AnalysersHistoryCache analysersHistory;
    private final I18nManager i18nManager;
    private final ClusterLockManager lockManager;
    private final boolean isDataCenter;

    private final boolean isAsync;
    private final Collection<GitManager> topRepositories;

    private final List<Integer> observedRepoIds = new ArrayList<>();
    private final List<Integer> observedSingleRepoIds = new ArrayList<>();

    /**
     * Created at the start of run; every setMonitorMessage call attaches a new monitor to it.
     */
    ReindexProgressAnalyser taskAnalyser;
    private ReindexProgressMonitor taskMonitor;

    /**
     * Id of the repository being validated or synchronized; 0 means none, and each phase resets it
     * to 0 when it ends.
     */
    private Integer currentScanningRepoId;

    public BigReindexTask(Collection<GitManager> topRepositories, boolean isAsync, MultipleGitRepositoryManager multipleRepoManager,
                          ExternalServiceFactory externalServiceFactory, RevisionIndexer revisionIndexer,
                          AnalysersHistoryCache analysersHistoryCache, EventService eventService, I18nManager i18nManager,
                          ClusterLockManager lockManager, boolean isDataCenter) {
        // The base task is keyed by the first repository's id, or null when the collection is
        // empty; e.g. repositories with ids 7 and 9 give 7.
        super(topRepositories.isEmpty() ? null : topRepositories.iterator().next().getId());
        this.topRepositories = topRepositories;
        this.i18nManager = i18nManager;

        this.isAsync = isAsync;
        this.multipleRepoManager = multipleRepoManager;
        this.externalServiceFactory = externalServiceFactory;
        this.revisionIndexer = revisionIndexer;
        this.eventService = eventService;
        this.analysersHistory = analysersHistoryCache;
        this.lockManager = lockManager;
        this.isDataCenter = isDataCenter;

        currentScanningRepoId = 0;
    }

    @Override
    Integer getCurrentProcessingRepoId() {
        return currentScanningRepoId;
    }

    @Override
    public void run() {
        // Must run first: setMonitorMessage and the endTask calls that follow all go through
        // taskAnalyser and taskMonitor.
        taskAnalyser = createMonitor(getUuid());

        setMonitorMessage(i18nManager.getText("git.scann.starting"));

        // Errors are cleared before validation, so any error stored afterwards comes from this
        // run.
        clearLastError(topRepositories);

        Collection<GitManager> validRepos = filterValid(topRepositories);

        // Sub-repository lists are synchronized before reindexing, so repositories added during
        // synchronization are indexed in the same run.
        synchronize(validRepos);
        reindex(validRepos, isAsync);
    }

    @Override
    void onQueued() {
        for (GitManager manager : topRepositories) {
            // Only non-null, enabled, active managers are tracked. Those with an integration type
            // wait until synchronize releases them; the others wait until reindex finishes.
            if (null != manager && !manager.isDisabled() && manager.isActive()) {
                if (manager.getIntegrationType() != null) {
                    observedRepoIds.add(manager.getId());
                } else {
                    observedSingleRepoIds.add(manager.getId());
                }
            }
        }
        // Both id lists are announced together as one QUEUED event.
        List<Integer> allRepos = new LinkedList<>();
        allRepos.addAll(observedRepoIds);
        allRepos.addAll(observedSingleRepoIds);
        setChanged();
        notifyObservers(ImmutablePair.of(EVENT_TYPE.QUEUED, allRepos));
    }

    private void clearLastError(Collection<GitManager> repositories) {
        for (GitManager gitManager : repositories) {
            gitManager.clearLastError();
        }
    }

    /**
     * Keeps only the managers that are active after activate() is called. Each iteration calls
     * endTask even for a null or disabled manager; in that case it ends the monitor left by the
     * previous message.
     */
    private Collection<GitManager> filterValid(Collection<GitManager> theTopRepositories) {
        Collection<GitManager> res = new ArrayList<>();
        for (GitManager manager : theTopRepositories) {
            if (null != manager && !manager.isDisabled()) {
                setMonitorMessage(i18nManager.getText("git.scann.validation", manager.getDisplayName()));
                currentScanningRepoId = manager.getId();
                manager.activate();
                if (manager.isActive()) {
                    res.add(manager);
                }
            }
            taskMonitor.endTask();
        }
        currentScanningRepoId = 0;
        return res;
    }

    private void synchronize(Collection<GitManager> repos) {
        // The visitor pulls the aggregated managers out of the mixed collection; only those are
        // synchronized.
        AggregatedGitManagerCollector collector = new AggregatedGitManagerCollector();
        for (GitManager manager : repos) {
            manager.visit(collector);
        }
        Collection<AggregatedGitManager> aggregatedRepos = collector.getResult();
        for (AggregatedGitManager manager : aggregatedRepos) {
            setMonitorMessage(i18nManager.getText("git.scann.scanning", manager.getDisplayName()));
            currentScanningRepoId = manager.getId();
            // An id is released as DEQUEUED when its synchronization starts, and it is removed so
            // the final release does not repeat it.
            if (observedRepoIds.contains(currentScanningRepoId)) {
                setChanged();
                notifyObservers(ImmutablePair.of(EVENT_TYPE.DEQUEUED, Collections.singletonList(currentScanningRepoId)));
                // currentScanningRepoId is an Integer, so this resolves to List.remove(Object) and
                // removes the element equal to the id, not the element at that index.
                observedRepoIds.remove(currentScanningRepoId);
            }
            try {
                 if (isDataCenter) {
                    // The lock name is built from the sync class name and the repository id, e.g.
                    // "...DoSynchronizationOfAggregatedRepoTask-7.lock". It stops two cluster
                    // nodes from syncing the same repository at the same time.
                    ClusterLock lock = lockManager.getLock(DoSynchronizationOfAggregatedRepoTask.class.getName() + "-" + manager.getId() + ".lock");
                    // If the lock is not acquired within 3 seconds, this repository's sync is
                    // skipped with a warning and the loop moves on.
                    if (lock.tryLock(3, TimeUnit.SECONDS)) {
                        try {
                            new DoSynchronizationOfAggregatedRepoTask(manager, multipleRepoManager, externalServiceFactory, i18nManager).run();
                        } finally {
                            lock.unlock();
                        }
                    } else {
                        log.warn("Repository " + manager.getId() + " is locked. Skipping DoSynchronizationOfAggregatedRepoTask.");
                    }
                } else {
                    new DoSynchronizationOfAggregatedRepoTask(manager, multipleRepoManager, externalServiceFactory, i18nManager).run();
                }
            } catch (Throwable ex) {
                log.error("Can't synchronize the aggregated repo id=" + manager.getId(), ex);
                taskMonitor.addError(ex);
            }
            taskMonitor.endTask();
        }
        setChanged();
        // Releases any observed ids that never came up in the loop, e.g. aggregated repositories
        // that failed validation.
        notifyObservers(ImmutablePair.of(EVENT_TYPE.DEQUEUED, observedRepoIds));
        observedRepoIds.clear();
        currentScanningRepoId = 0;
    }

    private void reindex(Collection<GitManager> repos, boolean isAsync) {
        Collection<SingleGitManager> allSubRepos = new ArrayList<>();
        for (GitManager manager : repos) {
            // Only managers that are still active contribute their sub-repositories.
            if (manager.isActive()) {
                allSubRepos.addAll(manager.getRepositories());
            }
        }
        try {
            fireEvents(allSubRepos);
            revisionIndexer.updateIndex(allSubRepos, isAsync, getUuid());
        } finally {
            setChanged();
            notifyObservers(ImmutablePair.of(EVENT_TYPE.DEQUEUED, observedSingleRepoIds));
            observedSingleRepoIds.clear();
        }
    }

    private void fireEvents(Collection<SingleGitManager> allSubRepos) {
        // When there is no event service, indexing still runs locally; only the cluster-wide
        // notification is skipped.
        if (eventService == null) {
            return;
        }
        // The ids go into a set, so a repository reached through two managers is reported once.
        Set<Integer> repoIds = new HashSet<>();
        repoIds.addAll(Collections2.transform(allSubRepos, GitManager.COLLECT_KEYS));
        eventService.fireEvent(Event.reindex(repoIds));
    }

    private ReindexProgressAnalyser createMonitor(UUID uuid) {
        ReindexProgressAnalyser res = null;
        try {
            res = analysersHistory.createAnalyser(uuid.toString());
        } catch (Throwable e) {
            log.error("Can't create task monitor");
        }
        // If the cache throws or returns null, a fresh analyser is used instead. It is not
        // registered in the cache, but run can still continue.
        return res == null ? new ReindexProgressAnalyser() : res;
    }


    /**
     * Replaces the monitor on every call, so each message starts a new progress step.
     */
    private void setMonitorMessage(String message) {
        taskMonitor = new ReindexProgressMonitor();
        taskAnalyser.updateParameters(1, 0, 0, taskMonitor);
        taskMonitor.beginTask(message, 0);
    }
}
