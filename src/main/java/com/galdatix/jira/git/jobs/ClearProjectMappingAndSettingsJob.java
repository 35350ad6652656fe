/*
 * Runs a periodic cleanup of project settings, project mappings and user personal access tokens on
 * each node by calling three managers in a fixed order. The scheduler calls runJob; the interval
 * getters decide when. The interval comes from the same global setting the garbage collection job
 * reads, but this job falls back to a different default when that setting is unset.
 */
package com.galdatix.jira.git.jobs;

import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.RunMode;
import com.galdatix.jira.git.gitviewer.configuration.ProjectMappingManager;
import com.galdatix.jira.git.gitviewer.management.UserPatsManager;
import com.galdatix.jira.git.globalsettings.GlobalSettingsManager;
import com.galdatix.jira.git.globalsettings.ProjectSettingsManager;
import com.galdatix.jira.git.revisions.RevisionIndexJob;

import javax.annotation.Nullable;

import org.apache.log4j.Logger;

public class ClearProjectMappingAndSettingsJob implements ScheduledJob {
    
    private final static Logger log = Logger.getLogger(RevisionIndexJob.class);

    // runs every five hours and 5 minutes
    private static final long DEFAULT_RUN_JOB_INTERVAL = (1000 * 60 * 60 * 5) + (1000 * 60 * 5);
    /**
     * 80,000 ms, so the first run comes about 80 seconds after scheduling, plus whatever jitter
     * the scheduler adds.
     */
    private static final long FIRST_RUN_INTERVAL = 80000;
    private static final String JOB_KEY = ClearProjectMappingAndSettingsJob.class.getName();
    private static final JobRunnerKey JOB_HANDLER_KEY = JobRunnerKey.of(JOB_KEY);

    private final GlobalSettingsManager globalSettingsManager;
    private final ProjectMappingManager projectMappingManager;
    private final ProjectSettingsManager projectSettingsManager;
    private final UserPatsManager userPatsManager;

    public ClearProjectMappingAndSettingsJob(final GlobalSettingsManager globalSettingsManager,
                                             final ProjectMappingManager projectMappingManager,
                                             final ProjectSettingsManager projectSettingsManager,
                                             final UserPatsManager userPatsManager) {
        this.globalSettingsManager = globalSettingsManager;
        this.projectMappingManager = projectMappingManager;
        this.projectSettingsManager = projectSettingsManager;
        this.userPatsManager = userPatsManager;
    }

    @Nullable
    @Override
    public JobRunnerResponse runJob(JobRunnerRequest jobRunnerRequest) {
        // The three cleanups run in sequence inside one try, so if project settings cleanup
        // throws, the mapping and token cleanups are skipped until the next run.
        try {
            log.debug("Starting Clear project mapping job");
            projectSettingsManager.cleanup();
            projectMappingManager.cleanupProjects();
            userPatsManager.cleanup();
            log.debug("Finished Clear project mapping job");
            return JobRunnerResponse.success();
        } catch (Throwable ex) {
            log.error("Error clearing project mapping: " + ex.getMessage(), ex);
            return JobRunnerResponse.failed(ex);
        }
    }

    @Override
    public JobRunnerKey getJobRunnerKey() {
        return JOB_HANDLER_KEY;
    }

    @Override
    public String getKey() {
        return JOB_KEY;
    }

    /**
     * The setting is read on every call, so a changed value takes effect the next time the job is
     * scheduled. For example, a setting of 300 minutes gives 300 * 60 * 1000 = 18,000,000 ms,
     * while a null setting gives the default of 18,300,000 ms.
     */
    @Override
    public long getRunInterval() {
        Integer gcAndRevisionValidationJobRunInterval = globalSettingsManager.getGcAndRevisionValidationJobRunInterval();
        if (gcAndRevisionValidationJobRunInterval == null) {
            return DEFAULT_RUN_JOB_INTERVAL;
        }
        return gcAndRevisionValidationJobRunInterval * 60 * 1000L;
    }

    @Override
    public long getFirstRunInterval() {
        return FIRST_RUN_INTERVAL;
    }

    /**
     * Each node runs this job itself, so every node cleans up through its own managers.
     */
    @Override
    public RunMode getRunMode() {
        return RunMode.RUN_LOCALLY;
    }

}
