/*
 * Runs git garbage collection across the known repositories once per cluster. It walks the list
 * from the multiple-repository manager, filters out unusable repositories, and hands each
 * remaining one to the revision indexer together with the global settings. The interval comes from
 * the shared global setting, in minutes, or falls back to 24 hours.
 */
package com.galdatix.jira.git.jobs;

import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.RunMode;
import com.galdatix.jira.git.gitmanager.MultipleGitRepositoryManager;
import com.galdatix.jira.git.gitmanager.SingleGitManager;
import com.galdatix.jira.git.globalsettings.GlobalSettingsManager;
import com.galdatix.jira.git.revisions.RevisionIndexer;

import java.util.Collection;

import javax.annotation.Nullable;

import org.apache.log4j.Logger;

public class GarbageCollectionJob implements ScheduledJob {

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms. This value still fits in an int.
     */
    public static final int DEFAULT_RUN_JOB_INTERVAL = 1000 * 60 * 60 * 24; //24 hours
    private final static Logger log = Logger.getLogger(GarbageCollectionJob.class);
    private static final String JOB_KEY = GarbageCollectionJob.class.getName();
    private static final JobRunnerKey JOB_HANDLER_KEY = JobRunnerKey.of(JOB_KEY);

    private final GlobalSettingsManager globalSettingsManager;
    private final MultipleGitRepositoryManager multipleGitRepositoryManager;
    private final RevisionIndexer revisionIndexer;

    public GarbageCollectionJob(final GlobalSettingsManager globalSettingsManager,
                                final MultipleGitRepositoryManager multipleGitRepositoryManager,
                                final RevisionIndexer revisionIndexer) {
        this.globalSettingsManager = globalSettingsManager;
        this.multipleGitRepositoryManager = multipleGitRepositoryManager;
        this.revisionIndexer = revisionIndexer;
    }

    @Nullable
    @Override
    public JobRunnerResponse runJob(JobRunnerRequest jobRunnerRequest) {
        try {
            Collection<SingleGitManager> repositories = multipleGitRepositoryManager.getSingleGitManagerList();
            log.debug("Started git gc job..");
            // An exception from one repository's GC leaves the loop, so repositories later in the
            // collection are skipped until the next run.
            for (SingleGitManager repository : repositories) {
                // The null check comes first, so isDisabled and isActive are never called on a
                // null entry.
                if (null == repository || repository.isDisabled() || !repository.isActive()) {
                    log.debug("repository is null or disabled or inactive");
                    continue;
                }
                // Only repositories that fetch from a remote or are hosted get GC. An active
                // repository with fetches disabled and not hosted is skipped silently.
                if (repository.getEnableFetches() || repository.isHosted()) {
                    revisionIndexer.doGc(repository, globalSettingsManager, false);
                }

            }
            log.debug("Finished git gc job..");

            return JobRunnerResponse.success();

        } catch (Throwable ex) {
            log.error("Error running GC job: " + ex.getMessage(), ex);
            return JobRunnerResponse.failed(ex);
        }
    }

    @Override
    public JobRunnerKey getJobRunnerKey() {
        return JOB_HANDLER_KEY;
    }

    /**
     * The first run waits a full interval. With no setting, GC first runs about 24 hours after
     * scheduling.
     */
    @Override
    public long getFirstRunInterval() {
        return getRunInterval();
    }

    @Override
    public String getKey() {
        return JOB_KEY;
    }

    /**
     * For example, a setting of 60 minutes becomes 60 * 60 * 1000 = 3,600,000 ms. A null setting
     * yields the 24-hour default.
     */
    @Override
    public long getRunInterval() {
        Integer gcAndRevisionValidationJobRunInterval = globalSettingsManager.getGcAndRevisionValidationJobRunInterval();
        if (gcAndRevisionValidationJobRunInterval == null) {
            return DEFAULT_RUN_JOB_INTERVAL;
        }
        return gcAndRevisionValidationJobRunInterval * 60 * 1000L;
    }

    /**
     * Unlike the other jobs, this one runs on a single node per cluster, because GC works on
     * repositories that the nodes presumably share.
     */
    @Override
    public RunMode getRunMode() {
        return RunMode.RUN_ONCE_PER_CLUSTER;
    }

}
