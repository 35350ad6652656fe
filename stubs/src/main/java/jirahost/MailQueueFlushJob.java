// Stand-in for Jira's scheduled mail queue flush: a host job that sends the mail queue once a minute.
package jirahost;

import java.util.Date;

import com.atlassian.mail.queue.MailQueue;
import com.atlassian.mail.queue.StubMailQueue;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;

public final class MailQueueFlushJob {

    public static final JobId JOB_ID = JobId.of("com.atlassian.jira.mail.JiraMailQueueFlushJob");
    private static final JobRunnerKey KEY = JobRunnerKey.of("com.atlassian.jira.mail.JiraMailQueueFlushJob");

    private MailQueueFlushJob() {
    }

    public static void schedule(Components components) throws SchedulerServiceException {
        StubMailQueue queue = (StubMailQueue) components.get(MailQueue.class);
        SchedulerService scheduler = components.get(SchedulerService.class);
        scheduler.registerJobRunner(KEY, request -> {
            queue.sendBuffer();
            return JobRunnerResponse.success();
        });
        scheduler.scheduleJob(JOB_ID, JobConfig.forJobRunnerKey(KEY).withRunMode(RunMode.RUN_LOCALLY)
                .withSchedule(Schedule.forInterval(60_000L, new Date(System.currentTimeMillis() + 60_000L))));
    }
}
