// Stand-in for com.atlassian.scheduler.JobRunner: the code a scheduled job runs.
package com.atlassian.scheduler;

public interface JobRunner {
    JobRunnerResponse runJob(JobRunnerRequest request);
}
