/*
 * A scheduled job that reindexes every top-level Git repository manager in one call to the async
 * task helper. The scheduler calls runJob once per interval on a single cluster node. The interval
 * is read from global settings in minutes each time it is requested, and the first run uses the
 * same interval.
 */
package com.galdatix.jira.git.revisions;

import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.RunMode;
import com.galdatix.jira.git.async.AsyncTaskHelper;
import com.galdatix.jira.git.gitmanager.GitManager;
import com.galdatix.jira.git.gitmanager.MultipleGitRepositoryManager;
import com.galdatix.jira.git.globalsettings.GlobalSettingsManager;
import com.galdatix.jira.git.jobs.ScheduledJob;

import java.util.Collection;

import javax.annotation.Nullable;

import org.apache.log4j.Logger;

public class RevisionIndexJob implements ScheduledJob {
    public RevisionIndexJob(MultipleGitRepositoryManager multipleGitRepositoryManager,
                            GlobalSettingsManager globalSettingsManager,
                            AsyncTaskHelper asyncTaskHelper) {

        this.globalSettingsManager = globalSettingsManager;
        this.multipleGitRepositoryManager = multipleGitRepositoryManager;
        this.asyncTaskHelper = asyncTaskHelper;
    }

    private final Logger log = Logger.getLogger(RevisionIndexJob.class);
    private static final String JOB_KEY = RevisionIndexJob.class.getName();
    private static final JobRunnerKey JOB_HANDLER_KEY = JobRunnerKey.of(JOB_KEY);

    private final GlobalSettingsManager globalSettingsManager;
    private final MultipleGitRepositoryManager multipleGitRepositoryManager;
    private final AsyncTaskHelper asyncTaskHelper;

    /**
     * Any Throwable is logged and returned as a failed response instead of being thrown to the
     * scheduler. The next scheduled run still takes place.
     */
    @Nullable
    @Override
    public JobRunnerResponse runJob(JobRunnerRequest jobRunnerRequest) {
        try {
            log.debug("Starting Git revision index job");

            Collection<GitManager> managers = multipleGitRepositoryManager.getTopManagersList();
            asyncTaskHelper.doBigReindex(managers, false, true);

            log.debug("finished Git revision index job");
            return JobRunnerResponse.success();
        } catch (Throwable th) {
            log.error("Error indexing changes: " + th.getMessage(), th);
            return JobRunnerResponse.failed(th);
        }
    }

    @Override
    public JobRunnerKey getJobRunnerKey() {
        return JOB_HANDLER_KEY;
    }

    @Override
    public long getFirstRunInterval() {
        return getRunInterval();
    }

    @Override
    public String getKey() {
        return JOB_KEY;
    }

    @Override
    public long getRunInterval() {
        Integer value = globalSettingsManager.getReindexJobRunInterval();
        // The setting is in minutes; for example, 15 gives 15 * 60 * 1000 = 900000 ms. When no
        // value is set, the job runs every 300000 ms.
        return value == null ? 300000L : (int)value * 60 * 1000L;
    }

    @Override
    public RunMode getRunMode() {
        // Only one node in a cluster runs each occurrence, so nodes do not reindex concurrently.
        return RunMode.RUN_ONCE_PER_CLUSTER;
    }
}
