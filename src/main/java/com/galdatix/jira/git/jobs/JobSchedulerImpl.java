/*
 * Registers the four scheduled jobs with the scheduler service, gives each a repeating interval
 * schedule and removes them again on shutdown. Each job supplies its own runner key, job key,
 * interval, first delay and run mode through ScheduledJob, so this class only coordinates them.
 * Scheduling is keyed by the job key, and every schedule call first unschedules that key. As a
 * result, calling scheduleJobs again replaces the existing schedules, for example so that a
 * changed interval setting takes effect. registerJobs finishes by scheduling, so registration
 * alone leaves every job scheduled. unregisterJobs drops both the schedules and the runners.
 */
package com.galdatix.jira.git.jobs;

import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.Schedule;
import com.galdatix.jira.git.revisions.RevisionIndexJob;
import com.galdatix.jira.git.utils.Clock;

import java.util.Date;
import java.util.Random;

import org.apache.log4j.Logger;

public class JobSchedulerImpl implements JobScheduler {

    private final Logger log = Logger.getLogger(JobScheduler.class);

    /**
     * One shared Random supplies start-time jitter for all jobs, so jobs with equal first delays
     * do not all start in the same millisecond.
     */
    private static final Random RANDOM = new Random();
    /**
     * nextInt(MAX_JITTER) returns 0 to 9,999, so up to just under 10 seconds is added to each
     * first run.
     */
    private static final int MAX_JITTER = 10000;
	//10 sec

	private final SchedulerService schedulerService;
    private final Clock clock;

	private final RevisionIndexJob revisionIndexJob;
    private final GarbageCollectionJob garbageCollectionJob;
	private final FlushIndexedRevisionsCacheJob flushIndexedRevisionsCacheJob;
	private final ClearProjectMappingAndSettingsJob clearProjectMappingAndSettingsJob;

    public JobSchedulerImpl(SchedulerService schedulerService, Clock clock,
                            RevisionIndexJob revisionIndexJob, GarbageCollectionJob garbageCollectionJob,
                            FlushIndexedRevisionsCacheJob flushIndexedRevisionsCacheJob,
                            ClearProjectMappingAndSettingsJob clearProjectMappingAndSettingsJob) {

        this.schedulerService = schedulerService;
        this.clock = clock;
        this.revisionIndexJob = revisionIndexJob;
        this.garbageCollectionJob = garbageCollectionJob;
        this.flushIndexedRevisionsCacheJob = flushIndexedRevisionsCacheJob;
        this.clearProjectMappingAndSettingsJob = clearProjectMappingAndSettingsJob;
    }

	@Override
	public void registerJobs() {
        registerJob(revisionIndexJob);
        registerJob(garbageCollectionJob);
        registerJob(flushIndexedRevisionsCacheJob);
        registerJob(clearProjectMappingAndSettingsJob);
	    scheduleJobs();
    }

	@Override
	public void unregisterJobs() {
        unregisterJob(revisionIndexJob);
        unregisterJob(garbageCollectionJob);
        unregisterJob(flushIndexedRevisionsCacheJob);
        unregisterJob(clearProjectMappingAndSettingsJob);
    }

    /**
     * The schedule is removed before the runner, so the service is never left with a schedule
     * whose runner key is no longer registered.
     */
    private void unregisterJob(ScheduledJob job) {
        //remove scheduling info
        unscheduleJob(job);
        //remove the job runner
        schedulerService.unregisterJobRunner(job.getJobRunnerKey());
        log.info("Unregistered job " + job.getKey());
    }

    private void registerJob(ScheduledJob job) {
        schedulerService.registerJobRunner(job.getJobRunnerKey(), job);
        log.info("Registered job " + job.getKey());
    }

    @Override
	public void scheduleJobs() {
        clock.getCurrentMilliseconds();
        scheduleJob(revisionIndexJob);
        scheduleJob(garbageCollectionJob);
        scheduleJob(flushIndexedRevisionsCacheJob);
        scheduleJob(clearProjectMappingAndSettingsJob);
    }

	/**
	 * Unscheduling first makes this an upsert on the job id. For the flush job, the first run is
	 * now + 600,000 + a jitter between 0 and 9,999 ms, and later runs follow every 600,000 ms.
	 */
	private void scheduleJob(ScheduledJob job) {
        unscheduleJob(job);
        final String jobKey = job.getKey();
        long now = new Date().getTime();
        Date firstRunDate = new Date(now + job.getFirstRunInterval() + RANDOM.nextInt(MAX_JITTER));
        try {
            schedulerService.scheduleJob(JobId.of(jobKey),
                        JobConfig.forJobRunnerKey(job.getJobRunnerKey())
                            .withRunMode(job.getRunMode())
                            .withSchedule(Schedule.forInterval(job.getRunInterval(), firstRunDate))
                );
            log.info("Scheduled " + job.getRunMode().toString() + " job " + job.getKey() + ". First run: " + firstRunDate.toString() + ", interval:" + job.getRunInterval());
        } catch (SchedulerServiceException e) {
            log.error("Error while scheduling jobs", e);
        }
    }

    private void unscheduleJob(ScheduledJob job) {
        final String jobKey = job.getKey();
        schedulerService.unscheduleJob(JobId.of(jobKey));
        log.info("Unscheduled job " + job.getKey());
	}
}
