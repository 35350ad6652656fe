/*
 * Runs AsyncTask instances one at a time on a single daemon thread and keeps a live list of
 * repository IDs that tasks report as queued. addTask checks the licence, registers this processor
 * as an observer of the task, calls onQueued and submits the task wrapped in AsyncTaskWrapper; a
 * synchronous caller then blocks until the task finishes. While a task runs, the wrapper keeps it
 * in currentAsyncTask so getCurrentHandlingRepoId can report the repository it is working on, and
 * afterwards it removes the observer. QUEUED and DEQUEUED notifications from tasks arrive through
 * update and add or remove IDs in queuedRepositories.
 */
package com.galdatix.jira.git.async;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.google.common.base.Throwables;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.galdatix.jira.git.licensing.LicensingUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Observable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;

public class AsyncProcessorImpl implements AsyncProcessor {

    private static final Logger log = Logger.getLogger(AsyncProcessorImpl.class);

    /**
     * Returned by getCurrentHandlingRepoId when no task is running or the running task reports no
     * repository.
     */
    public static final int NONE_CURRENT_SYNCHRONIZATION_REPO_ID = 0;

    private final PluginLicenseManager licenseManager;

    /**
     * Set by the worker thread for the length of one task and read from caller threads by
     * getCurrentHandlingRepoId.
     */
    private AsyncTask currentAsyncTask = null;
    private boolean logTasks = false;
    /**
     * Start and finish timestamps keyed by task class, "_start_" or "_finish_", and UUID, filled
     * only when logTasks is on; insertion order is kept, and the map is synchronized because the
     * worker thread writes it.
     */
    private final Map<String, Long> tasksTimeLog = Collections.synchronizedMap(new LinkedHashMap<String, Long>());

    private BlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();

    /**
     * One core and one maximum thread over an unbounded queue, so tasks run strictly one after
     * another in submit order.
     */
    private ThreadPoolExecutor executor = new AsyncTaskExecutor(1, 1,
            60L, TimeUnit.MINUTES, queue,
            new ThreadFactoryBuilder()
            .setNameFormat("galdatix-gitplugin-AsyncProcessorImpl:thread - %d")
            .setDaemon(true)
            .build());

    /**
     * A List, so an ID reported twice is held twice, but removeAll on DEQUEUED drops every
     * occurrence of each given ID.
     */
    private final Collection<Integer> queuedRepositories = Collections.synchronizedList(new LinkedList<Integer>());

    @Override
    public void update(Observable asyncTask, Object pair) {
        try {
            // An argument that is not a Pair, or a value that is not a Collection, raises
            // ClassCastException, which is logged instead of thrown.
            Pair<AsyncTask.EVENT_TYPE, Collection<Integer>> repositoriesEvent = (Pair<AsyncTask.EVENT_TYPE, Collection<Integer>>)pair;
            if (AsyncTask.EVENT_TYPE.QUEUED == repositoriesEvent.getKey()) {
                queuedRepositories.addAll(repositoriesEvent.getValue());
            } else if (AsyncTask.EVENT_TYPE.DEQUEUED == repositoriesEvent.getKey()) {
                queuedRepositories.removeAll(repositoriesEvent.getValue());
            }
        } catch (ClassCastException ex) {
            log.error("Failed to 'parse' event object: " + ex.getMessage(), ex);
        }
    }

    static class AsyncTaskExecutor extends ThreadPoolExecutor {

        public AsyncTaskExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory) {
            super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
        }

        @Override
        protected <T> RunnableFuture<T> newTaskFor(Runnable runnable, T v) {
            return new AsyncFutureTask<T>((AsyncTaskWrapper) runnable, v);
        }
    }

    /**
     * Adds nothing to FutureTask beyond limiting the constructor to AsyncTaskWrapper.
     */
    static class AsyncFutureTask<T> extends FutureTask<T> {

        public AsyncFutureTask(AsyncTaskWrapper task, T result) {
            super(task, result);
        }

    }

    public AsyncProcessorImpl(PluginLicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }

    /**
     * Package-private constructor that also turns on timing in tasksTimeLog.
     */
    AsyncProcessorImpl(PluginLicenseManager licenseManager, boolean logTasks) {
        this(licenseManager);
        this.logTasks = logTasks;
    }


    /**
     * A non-static inner class, so run can set the outer currentAsyncTask and remove the outer
     * processor as an observer.
     */
    private class AsyncTaskWrapper implements Runnable {

        private AsyncTask task;
        public AsyncTaskWrapper(AsyncTask task) {
            this.task = task;
        }

        @Override
        public void run() {
            currentAsyncTask = task;
            try {
                if (logTasks) {
                    tasksTimeLog.put(task.getClass() + "_start_" + task.getUuid(), System.currentTimeMillis());
                }
                task.run();
            } finally {
                // Runs in finally so that, even if the task throws, it stops being reported as
                // current and stops notifying this processor.
                currentAsyncTask = null;
                if (logTasks) {
                    tasksTimeLog.put(task.getClass() + "_finish_" + task.getUuid(), System.currentTimeMillis());
                }

                task.deleteObserver(AsyncProcessorImpl.this);
            }
        }
    }

    @Override
    public String addTask(AsyncTask entry, boolean async) {
        // When unlicensed, the task is not observed, not announced through onQueued and not
        // queued, and the caller gets an empty string instead of a UUID.
        if (!LicensingUtils.isLicensed(licenseManager)) {
            return "";  // not licensed users shouldn't be able to make a sync
        }
        
        try {

            // The observer is registered before onQueued so that any QUEUED event sent from
            // onQueued reaches update.
            entry.addObserver(AsyncProcessorImpl.this);
            entry.onQueued();
            Future<?> result = executor.submit(new AsyncTaskWrapper(entry));
            if (!async) {
                // Blocks until the task ends; an exception thrown by the task comes back here as
                // ExecutionException.
                result.get();
            }
        } catch (RuntimeException ex) {
            log.error("Unexpected error while syncing", ex);  // possible RejectedExecutionException
            throw ex;
        } catch (InterruptedException e) {
            log.debug("AsyncProcessor was interrupted", e);
        } catch (ExecutionException e) {
            log.debug("AsyncProcessor was interrupted", e);
            // The task's own exception is rethrown: unchanged when unchecked, wrapped in a
            // RuntimeException when checked.
            throw Throwables.propagate(e.getCause());
        } finally {
            if (log.isDebugEnabled()) {
                log.debug("Syncing queue size: " + queue.size());
            }
        }

        return entry.getUuid().toString();
    }

    @Override
    public void destroy() {
        // shutdownNow interrupts the running task and drops queued ones; since the fields are then
        // nulled, this must be the last call on the processor.
        executor.shutdownNow();
        queue = null;
        executor = null;
    }

    @Override
    public Integer getCurrentHandlingRepoId() {
        //don't use AsyncTask.getRepoId() because here we need the Id of repository that is currently under processing by this sync task
        AsyncTask task = currentAsyncTask;
        if ((task!=null) && (task.getCurrentProcessingRepoId() != null)) {
            return task.getCurrentProcessingRepoId();
        }
        else {
            return NONE_CURRENT_SYNCHRONIZATION_REPO_ID;
        }
    }

    @Override
    public Collection<Integer> getQueuedRepositories() {
        // Returns the live synchronized list, not a copy; callers that iterate it must synchronize
        // on it.
        return queuedRepositories;
    }
}
