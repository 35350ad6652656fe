/*
 * Runs repository index updates, index deletions and git garbage collection one at a time on a
 * single daemon worker thread fed by a priority queue. The public methods wrap their work in
 * QueueEntry subclasses, and runAndCollectCounters skips duplicates of a waiting entry and submits
 * the rest, returning the task uuid either at once or after the task finishes. Each entry adds its
 * repository ids to the shared queuedRepoIds when constructed and removes them when its work
 * starts. Reindex tasks create the shared analyser before indexing and mark it finished
 * afterwards, and the progress getters read it from other threads.
 */
package com.galdatix.jira.git.revisions;

import com.atlassian.jira.cluster.ClusterManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.galdatix.jira.git.GcOperation;
import com.galdatix.jira.git.gitmanager.SingleGitManager;
import com.galdatix.jira.git.globalsettings.GlobalSettingsManager;
import com.galdatix.jira.git.licensing.LicensingUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class RevisionIndexerImpl implements RevisionIndexer {

    private static Logger log = Logger.getLogger(RevisionIndexerImpl.class);
    private static final long MAX_REINDEX_THREAD_IDLE_TIME_IN_MINS = 30;
    private final RevisionIndexUpdater indexUpdater;
    private final AnalysersHistoryCache analysersHistory;
    private ReindexProgressAnalyser analyser;
    /**
     * Unbounded and ordered by QueueEntryTask.compareTo, so waiting work is taken by operation
     * type and then repository id, not by arrival order.
     */
    private BlockingQueue<Runnable> queue = new PriorityBlockingQueue<Runnable>();

    // this specify ids of only _potential_ repositories
    // (active repositories from "queue" and reindexing one - active "analyser" field)
    private final Collection<Integer> queuedRepoIds =
            Collections.synchronizedList(new LinkedList<Integer>());

    /**
     * One core and one maximum thread, so tasks never run in parallel and only one task at a time
     * writes the analyser and its monitor; daemon threads do not keep the JVM alive.
     */
    private ThreadPoolExecutor executor =
            new QueueEntryExecutor(
                    1, 1, MAX_REINDEX_THREAD_IDLE_TIME_IN_MINS, TimeUnit.MINUTES,
                    queue,
                    new ThreadFactoryBuilder()
                            .setNameFormat("galdatix-gitplugin-RevisionIndexerImpl:thread - %d")
                            .setDaemon(true).build());
    private final boolean isDataCenter;
    private final PluginLicenseManager licenseManager;

    /**
     * Overrides newTaskFor so that submitted entries are wrapped in Comparable tasks, which the
     * PriorityBlockingQueue needs in order to sort them; the cast means only QueueEntry runnables
     * can be submitted.
     */
    static class QueueEntryExecutor extends ThreadPoolExecutor {
        public QueueEntryExecutor (int corePoolSize,
                               int maximumPoolSize,
                               long keepAliveTime,
                               TimeUnit unit,
                               BlockingQueue<Runnable> workQueue,
                               ThreadFactory threadFactory) {
            super(corePoolSize,
                  maximumPoolSize,
                  keepAliveTime,
                  unit,
                  workQueue,
                  threadFactory);
        }

        @Override
        protected <T> RunnableFuture<T> newTaskFor(Runnable runnable, T value) {
            return new QueueEntryTask<T>((QueueEntry) runnable, value);
        }
    }

    /**
     * Keeps its QueueEntry so the queue can order tasks by it and runAndCollectCounters can
     * compare a new entry with the waiting ones.
     */
    static class QueueEntryTask<T> extends FutureTask<T> implements Comparable<QueueEntryTask> {
        private final QueueEntry runnable;

        public QueueEntryTask(QueueEntry runnable, T result) {
            super(runnable, result);
            this.runnable = runnable;
        }

        @Override
        public int compareTo(QueueEntryTask other) {
            return runnable.compareTo(other.runnable);
        }
    }

    /**
     * Base of every queued job: subclasses supply doRun, and the base handles identity, ordering,
     * repository id registration and the optional timing log.
     */
    abstract static class QueueEntry implements Runnable, Comparable<QueueEntry> {

        private Integer repoId; // do not modify it without modification of hashCode and equals!
        /**
         * Declaration order matters: compareTo uses ordinal, so among waiting tasks GIT_GC runs
         * before DELETE, and DELETE before REINDEX.
         */
        public enum Operation {
            GIT_GC,
            DELETE,
            REINDEX
        }

        //Set of repo ids to correspond to one QueueEntry
        private Collection<Integer> batchOfRepositoryIds = new ArrayList<>();
        private Operation type; // do not modify it without modification of hashCode and equals!
        private UUID uuid; // task identifier, do not change
        /**
         * Set by equals to the other entry's uuid when the two match; runAndCollectCounters reads
         * it right after a match to return the waiting task's id.
         */
        private UUID lastEqualTaskUuid;

        /**
         * Batch reindex constructor: repoId stays null, so runAndCollectCounters never treats it
         * as a duplicate and it sorts as repository 0. The caller's collection is kept as is, and
         * all its ids are registered in the shared list at once.
         */
        public QueueEntry(Collection<Integer> batchOfRepositoryIds, UUID uuid, Collection<Integer> queuedRepoIds) {
            this.uuid = uuid != null ? uuid : UUID.randomUUID();
            this.repoId = null;
            this.type = Operation.REINDEX;
            this.lastEqualTaskUuid = null;
            this.batchOfRepositoryIds = batchOfRepositoryIds;

            queuedRepoIds.addAll(batchOfRepositoryIds);
        }

        public QueueEntry(Integer repoId, Operation type, Collection<Integer> queuedRepoIds) {
            this(repoId, type, null, queuedRepoIds);
        }

        /**
         * The finally block records the finish time even when doRun throws, and both keys carry
         * the type and uuid so that runs of different tasks stay apart.
         */
        @Override
        public void run() {
            try {
                if (logTasks) {
                    tasksTimeLog.put(type.name() + "_start_" + getUuid(), System.currentTimeMillis());
                }
                doRun();
            } finally {
                if (logTasks) {
                    tasksTimeLog.put(type.name() + "_finish_" + getUuid(), System.currentTimeMillis());
                }
            }
        }

        public abstract void doRun();

        /**
         * The batch field still holds its empty initial list here, so only repoId is registered,
         * and only when it is positive; for example, repoId 0 registers nothing.
         */
        public QueueEntry(Integer repoId, Operation type, UUID uuid, Collection<Integer> queuedRepoIds) {
            this.uuid = uuid != null ? uuid : UUID.randomUUID();
            this.repoId = repoId;
            this.type = type;
            this.lastEqualTaskUuid = null;

            Collection<Integer> ids = extractAllRepoIds();
            queuedRepoIds.addAll(ids);
        }

        Collection<Integer> extractAllRepoIds() {
            Collection<Integer> ids = new HashSet<Integer>();
            if (repoId != null && repoId > 0) {
                ids.add(repoId);
            }
            ids.addAll(this.batchOfRepositoryIds);

            return ids;
        }

        public UUID getUuid() {
            return uuid;
        }

        public int getRepoId() {
            return repoId;
        }

        public Operation getType() {
            return type;
        }

        public UUID getLastEqualTaskUuid() {
            return lastEqualTaskUuid;
        }

        /**
         * Only repoId and type take part, matching equals; the uuid is left out so two requests
         * for the same repository and operation count as the same work.
         */
        @Override
        public int hashCode() {
            int hash = 7;
            hash = 53 * hash + (this.repoId != null ? this.repoId.hashCode() : 0);
            hash = 53 * hash + (this.type != null ? this.type.hashCode() : 0);
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final QueueEntry other = (QueueEntry) obj;
            // The reference test covers two nulls and the same cached Integer; otherwise the
            // values are compared with equals.
            if (this.repoId != other.repoId && (this.repoId == null || !this.repoId.equals(other.repoId))) {
                return false;
            }
            if (this.type != other.type) {
                return false;
            }
            
            // Side effect: a match records the other entry's uuid for runAndCollectCounters.
            lastEqualTaskUuid = other.uuid;

            return true;
        }

        /**
         * Example: a GIT_GC entry (ordinal 0) against a REINDEX entry (ordinal 2) gives -2, so the
         * GC is taken first; two REINDEX entries for repositories 5 and 9 give -4, so repository 5
         * goes first. A null other sorts after this entry.
         */
        @Override
        public int compareTo(QueueEntry other) {
            if (other == null) {
                return -1;
            }
            
            int order = this.type == null ? 0 : this.type.ordinal();
            int otherOrder = other.type == null ? 0 : other.type.ordinal();
            int res = order - otherOrder;
            if (res == 0) {
                int usId = this.repoId == null ? 0 : this.repoId;
                int themId = other.repoId == null ? 0 : other.repoId;
                return usId - themId;
            }
            
            return res;
        }
    }

    public RevisionIndexerImpl(RevisionIndexUpdater indexUpdater, AnalysersHistoryCache analysersHistory, ClusterManager clusterManager, PluginLicenseManager licenseManager) {
        this.indexUpdater = indexUpdater;
        this.analysersHistory = analysersHistory;
        this.isDataCenter = clusterManager.isClustered();
        this.licenseManager = licenseManager;
    }

    /**
     * Runs on the worker thread at the start of each reindex task; if creation fails, the analyser
     * keeps its previous value.
     */
    private void initCounters(QueueEntry task) {
        log.debug("initCounters " + task.getUuid().toString());
        try {
            analyser = analysersHistory.createAnalyser(task.getUuid().toString());
        } catch (ExecutionException ex) {
            log.error("initCounters: unexpected exception", ex);
        }
    }

    /**
     * Marks the current analyser finished so that getCurrentIndexingRepoId reports 0 once the task
     * ends.
     */
    private void resetCounters() {
        log.debug("resetCounters");
        analyser.setFinished(true);
    }

    /**
     * Returns "" without queuing when unlicensed. When an equal entry for the same repository is
     * already queued, nothing new is queued and that entry's uuid is returned. Otherwise it returns
     * the new task's uuid. Either uuid comes at once if async, or after its task has run if not.
     * Returns null if the wait is interrupted or the task failed; runtime exceptions are logged and
     * rethrown.
     */
    private String runAndCollectCounters(QueueEntry entry, boolean async) {
        if (!LicensingUtils.isLicensed(licenseManager)) {
            return "";
        }

        try {
            // Iterating a PriorityBlockingQueue walks a snapshot of the waiting tasks; the task
            // already running has left the queue and is never matched.
            for (Runnable queued : queue) {
                // A batch has no repoId, so batches of other repositories never count as equal.
                if (entry.repoId != null && queued instanceof QueueEntryTask && entry.equals(((QueueEntryTask<?>) queued).runnable)) {
                    // This entry never runs, so the repository id it registered goes again.
                    queuedRepoIds.remove(entry.repoId);
                    // In the sync case the waiting task's future yields the uuid it was submitted
                    // with, so get blocks until that earlier task has run.
                    return async ? entry.getLastEqualTaskUuid().toString() : (String) ((QueueEntryTask<?>) queued).get();
                }
            }

            // The second argument becomes the future's result, so get returns the uuid string once
            // the entry has run.
            Future<String> result = executor.submit(entry, entry.getUuid().toString());
            return async ? entry.getUuid().toString() : result.get();
        } catch (RuntimeException ex) {
            log.error("Unexpected error while reindexing", ex);
            throw ex;
        } catch (InterruptedException | ExecutionException e) {
            log.debug("Reindexer was interrupted", e);
        } finally {
            if (log.isDebugEnabled())
                log.debug("Reindex queue size: " + queue.size());
        }

        return null;
    }

    @Override
    public String updateIndex(Collection<SingleGitManager> repositories) {
        // Defaults to asynchronous queuing with a random task uuid.
        return updateIndex(repositories, true, null);
    }

    @Override
    public String updateIndex(Collection<SingleGitManager> repositories, boolean async, UUID taskId) {
        log.debug("start updating repositories...");

        final Collection<SingleGitManager> targetManagers = new LinkedList<SingleGitManager>();
        final Collection<Integer> repoIds = new LinkedList<Integer>();

        for (SingleGitManager gitManager : repositories) {
            // Null managers are skipped, and only repositories whose isDisabled is exactly FALSE
            // are kept, so a null flag also excludes a repository.
            if (gitManager != null && Boolean.FALSE.equals(gitManager.isDisabled())){
                targetManagers.add(gitManager);
                repoIds.add(gitManager.getId());
            }
        }

        // Constructing the entry registers every kept id in queuedRepoIds before it is queued;
        // each id is removed when the loop reaches its repository.
        QueueEntry runnable = new QueueEntry(repoIds, taskId, queuedRepoIds) {
            @Override
            public void doRun() {
                // initialize analyser after queue checking
                initCounters(this);

                try {
                    int repositoriesNumber = targetManagers.size();
                    int currentRepoIndex = 0;
                    // Largest task count seen so far in a successfully indexed repository, given
                    // to the analyser as the estimate for the next ones; after a repository with
                    // 40 tasks, the next one starts with an estimate of 40.
                    int hypotheticalTasksNumberPerRepo = 0;

                    for (SingleGitManager gitManager : targetManagers) {
                        ReindexProgressMonitor monitor;

                        queuedRepoIds.remove(gitManager.getId());

                        try {
                            monitor = new ReindexProgressMonitor();
                            analyser.updateParameters(repositoriesNumber, hypotheticalTasksNumberPerRepo,
                                    currentRepoIndex, monitor);

                            indexUpdater.updateIndex(gitManager, monitor);

                            // Advanced only on success, so after a failure the next repository is
                            // reported with the same index.
                            currentRepoIndex++;
                            if (monitor.getTasksCount() > hypotheticalTasksNumberPerRepo) {
                                hypotheticalTasksNumberPerRepo = monitor.getTasksCount();
                            }
                        } catch (Exception ex) {
                            // A failure is added to the current monitor if there is one and
                            // deactivates that repository, and the loop then moves on to the next
                            // one.
                            monitor = analyser.getMonitor();
                            if (monitor != null)
                                monitor.addError(ex);

                            gitManager.deactivateByException(ex);
                            log.error("Unable to index repository '" + gitManager.getDisplayName() + "'", ex);
                            // Matched by canonical class name, not by type; this exception ends
                            // the whole batch at once, and the finally block still resets the
                            // counters.
                            if ("org.springframework.osgi.service.importer.ServiceProxyDestroyedException".equals(ex.getClass().getCanonicalName())) {
                                log.error(String.format("Interrupted reindex. Number of repositories = %d", targetManagers.size()));
                                return;
                            }
                        }
                    }
                } finally {
                    // reset counters after all operations
                    resetCounters();
                }
            }
        };
        return runAndCollectCounters(runnable, async);
    }

    @Override
    public String updateIndex(final SingleGitManager gitManager, boolean async) {
        // Disabled repositories are refused before anything is queued, unlike the batch form,
        // which skips them.
        if (gitManager.isDisabled())
            throw new IllegalStateException("Reindexing disabled repo is not allowed");

        QueueEntry runnable = new QueueEntry(gitManager.getId(), QueueEntry.Operation.REINDEX, queuedRepoIds) {
            @Override
            public void doRun() {
                // The id is dropped as soon as the task starts, so getQueuedRepositories lists
                // only waiting work.
                queuedRepoIds.remove(gitManager.getId());
                // initialize analyser after queue checking
                initCounters(this);

                try {
                    ReindexProgressMonitor monitor = new ReindexProgressMonitor();
                    // One repository, no task estimate, and index 0 for progress reporting.
                    analyser.updateParameters(1, 0, 0, monitor);
                    indexUpdater.updateIndex(gitManager, monitor);
                } catch (Exception e) {
                    ReindexProgressMonitor monitor = analyser.getMonitor();
                    if (monitor != null)
                        monitor.addError(e);

                    gitManager.deactivateByException(e);
                    log.error("Unable to index repository '" + gitManager.getDisplayName() + "'", e);
                } finally {
                    resetCounters();  //reset counters after all operations
                }
            }
        };
        return runAndCollectCounters(runnable, async);
    }

    @Override
    public Collection<Integer> getQueuedRepositories() {
        // Returns the shared synchronized list itself, so callers see live changes and must hold
        // its lock while iterating.
        return queuedRepoIds;
    }

    @Override
    public String removeEntries(final Integer repoId) {
        if (log.isDebugEnabled())
            log.debug("Deleting revisions for : " + repoId);
        // Deletion is always queued asynchronously, and unlike reindexing it neither creates nor
        // resets the analyser.
        return runAndCollectCounters(new QueueEntry(repoId, QueueEntry.Operation.DELETE, queuedRepoIds) {
            @Override
            public void doRun() {
                try {
                    queuedRepoIds.remove(repoId);
                    indexUpdater.remove(repoId);
                } catch (Exception e) {
                    ReindexProgressMonitor monitor = analyser.getMonitor();
                    if (monitor != null)
                        monitor.addError(e);

                    log.error("Can't remove entries for repoId=" + (repoId));
                }
            }
        }, true);
    }

    @Override
    public boolean isRunning() {
        // True only while the worker thread is executing a task; waiting tasks alone do not count.
        return executor.getActiveCount() > 0;
    }

    @Override
    public int getCurrentIndexingRepoId() {
        // Gives 0 when no analyser exists yet, when it is finished, or when its monitor is missing
        // or finished.
        ReindexProgressMonitor monitor = analyser == null ? null : analyser.getMonitor();
        if (null != analyser && analyser.isFinished()) {
            return 0;
        }
        return (monitor == null || monitor.isFinished()) ? 0 : monitor.getCurrentIndexingRepoId();
    }

    @Override
    public void destroy() {
        // Interrupts the running task and drops the waiting ones; executor and queue are cleared,
        // so no other method may be called afterwards.
        executor.shutdownNow();
        queue = null;
        executor = null;
    }

    @Override
    public String doGc(final SingleGitManager gitManager, final GlobalSettingsManager globalSettingsManager, boolean async) {
        QueueEntry gcEntry = new QueueEntry(gitManager.getId(), QueueEntry.Operation.GIT_GC, queuedRepoIds) {
            @Override
            public void doRun() {
                queuedRepoIds.remove(gitManager.getId());
                GcOperation gcOperation = new GcOperation(gitManager,
                        globalSettingsManager.getGcJobMaxLooseObjectsCount(),
                        globalSettingsManager.getGcJobMaxPackFilesCount(), isDataCenter);
                gcOperation.exec();
            }
        };

        // Submitted directly, without the license check or duplicate check that
        // runAndCollectCounters applies; its GIT_GC type puts it ahead of waiting deletions and
        // reindexes.
        Future<String> result = executor.submit(gcEntry, gcEntry.getUuid().toString());
        try {
            return async ? gcEntry.getUuid().toString() : result.get();
        } catch (InterruptedException | ExecutionException ex) {
            log.debug("GC was interrupted", ex);
            return null;
        }
    }

    @Override
    public ReindexProgressMonitor getProgressMonitor() {
        return analyser == null ? null : analyser.getMonitor();
    }

    @Override
    public Double getProgress() {
        ReindexProgressAnalyser.AnalyserParameters params = analyser == null ? null : analyser.getAnalyserParameters();
        // Stays 0.0 until a first reindex has created an analyser with parameters.
        return (params == null) ? 0.0 : params.getFullPercent();
    }

    @Override
    public Date getStartDate() {
        ReindexProgressMonitor monitor = getProgressMonitor();
        // Null unless the worker is busy, so a finished task's start date is not reported.
        return isRunning() && (monitor != null) ? monitor.getStartDate() : null;
    }

    /**
     * Static, so timings from all instances share one map, kept in insertion order.
     */
    private static final Map<String, Long> tasksTimeLog = Collections.synchronizedMap(new LinkedHashMap<String, Long>());
    /**
     * Also static; while it is false, run writes no timings.
     */
    private static boolean logTasks = false;

    public void setLogTasks(boolean logTasks) {
        RevisionIndexerImpl.logTasks = logTasks;
    }

    public Map<String, Long> getTasksTimeLog() {
        // Copying walks the whole map, so the lock is held to keep writers from changing it during
        // the copy.
        synchronized (tasksTimeLog) {
            return new LinkedHashMap<String, Long>(tasksTimeLog);
        }
    }
}
