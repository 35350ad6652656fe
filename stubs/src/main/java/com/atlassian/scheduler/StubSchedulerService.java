// Stand-in for com.atlassian.scheduler.SchedulerService: keeps job runners and job configs and runs each job on its interval in a ScheduledExecutorService (one node, so both run modes run here).
package com.atlassian.scheduler;

import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.Schedule;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

public class StubSchedulerService implements SchedulerService {
    private static final Logger log = Logger.getLogger(StubSchedulerService.class);

    private final Map<JobRunnerKey, JobRunner> runners = new ConcurrentHashMap<>();
    /**
     * Jobs live only in these in-memory maps, so they are lost on restart, while the real service
     * keeps RUN_ONCE_PER_CLUSTER jobs in the database.
     */
    private final Map<JobId, JobConfig> configs = new ConcurrentHashMap<>();
    private final Map<JobId, ScheduledFuture<?>> futures = new HashMap<>();
    private final Map<JobId, JobRunnerResponse> lastResponses = new ConcurrentHashMap<>();
    private final ScheduledExecutorService executor;

    public StubSchedulerService() {
        final AtomicInteger count = new AtomicInteger();
        executor = Executors.newScheduledThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, "stub-scheduler-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
    }

    @Override
    public void registerJobRunner(JobRunnerKey jobRunnerKey, JobRunner jobRunner) {
        runners.put(jobRunnerKey, jobRunner);
    }

    @Override
    public void unregisterJobRunner(JobRunnerKey jobRunnerKey) {
        runners.remove(jobRunnerKey);
    }

    @Override
    public synchronized void scheduleJob(final JobId jobId, JobConfig jobConfig) throws SchedulerServiceException {
        if (jobId == null || jobConfig == null || jobConfig.getJobRunnerKey() == null) {
            throw new SchedulerServiceException("A job needs an id and a job runner key");
        }
        unscheduleJob(jobId);
        configs.put(jobId, jobConfig);
        Schedule schedule = jobConfig.getSchedule();
        Date firstRun = schedule.getFirstRunTime();
        long delay = firstRun == null ? 0 : Math.max(0, firstRun.getTime() - System.currentTimeMillis());
        Runnable run = () -> runJob(jobId);
        ScheduledFuture<?> future;
        if (schedule.getIntervalInMillis() > 0) {
            future = executor.scheduleWithFixedDelay(run, delay, schedule.getIntervalInMillis(), TimeUnit.MILLISECONDS);
        } else {
            future = executor.schedule(run, delay, TimeUnit.MILLISECONDS);
        }
        futures.put(jobId, future);
    }

    @Override
    public synchronized void unscheduleJob(JobId jobId) {
        configs.remove(jobId);
        ScheduledFuture<?> future = futures.remove(jobId);
        if (future != null) {
            future.cancel(false);
        }
    }

    /** Host and tests: the config of a scheduled job, or null. */
    public JobConfig getJobConfig(JobId jobId) {
        return configs.get(jobId);
    }

    /** Host and tests: the runner registered for a key, or null. */
    public JobRunner getJobRunner(JobRunnerKey jobRunnerKey) {
        return runners.get(jobRunnerKey);
    }

    /** Host and tests: how the last run of a job ended, or null. */
    public JobRunnerResponse getLastResponse(JobId jobId) {
        return lastResponses.get(jobId);
    }

    /** Host and tests: runs a scheduled job now in the calling thread. */
    public JobRunnerResponse runJobNow(JobId jobId) {
        return runJob(jobId);
    }

    /** Host side: stops all runs. */
    public void shutdown() {
        executor.shutdownNow();
    }

    private JobRunnerResponse runJob(final JobId jobId) {
        final JobConfig config = configs.get(jobId);
        if (config == null) {
            return null;
        }
        JobRunner runner = runners.get(config.getJobRunnerKey());
        if (runner == null) {
            log.warn("No job runner registered for " + config.getJobRunnerKey() + " (job " + jobId + ")");
            return null;
        }
        final Date start = new Date();
        JobRunnerResponse response;
        try {
            response = runner.runJob(new JobRunnerRequest() {
                @Override
                public Date getStartTime() {
                    return new Date(start.getTime());
                }

                @Override
                public JobId getJobId() {
                    return jobId;
                }

                @Override
                public JobConfig getJobConfig() {
                    return config;
                }
            });
        } catch (Throwable t) {
            log.error("Job " + jobId + " failed", t);
            response = JobRunnerResponse.failed(t);
        }
        if (response != null) {
            lastResponses.put(jobId, response);
        }
        return response;
    }
}
