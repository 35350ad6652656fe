/*
 * Describes a job runner that also supplies its own keys, repeat interval, first delay and run
 * mode for scheduling.
 */
package com.galdatix.jira.git.jobs;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.RunMode;

public interface ScheduledJob extends JobRunner {
    public JobRunnerKey getJobRunnerKey();

    public String getKey();

    public long getRunInterval();

    public long getFirstRunInterval();
    
    public RunMode getRunMode();
}
