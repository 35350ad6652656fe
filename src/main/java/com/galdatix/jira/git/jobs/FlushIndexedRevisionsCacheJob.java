/*
 * Periodically tells the indexed-revisions cache manager to flush its cached revision info to
 * disk. It uses a fixed ten-minute interval. The job runs locally, so each node flushes its own
 * cache.
 */
package com.galdatix.jira.git.jobs;

import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.RunMode;
import com.galdatix.jira.git.gitmanager.IndexedRevisionsCacheManager;

import org.apache.log4j.Logger;

public class FlushIndexedRevisionsCacheJob implements ScheduledJob {

    public static final int DEFAULT_RUN_JOB_INTERVAL = 1000 * 60 * 10; //10 mins
    private final static Logger log = Logger.getLogger(FlushIndexedRevisionsCacheJob.class);
    private static final String JOB_KEY = FlushIndexedRevisionsCacheJob.class.getName();
    private static final JobRunnerKey JOB_HANDLER_KEY = JobRunnerKey.of(JOB_KEY);
    private final IndexedRevisionsCacheManager indexedRevisionsCacheManager;

    public FlushIndexedRevisionsCacheJob(final IndexedRevisionsCacheManager indexedRevisionsCacheManager) {
        this.indexedRevisionsCacheManager = indexedRevisionsCacheManager;
    }

    @Override
    public JobRunnerKey getJobRunnerKey() {
        return JOB_HANDLER_KEY;
    }

    @Override
    public String getKey() {
        return JOB_KEY;
    }

    @Override
    public long getRunInterval() {
        return DEFAULT_RUN_JOB_INTERVAL;
    }

    /**
     * The first run reuses the run interval, so nothing is flushed until about 600,000 ms after
     * scheduling.
     */
    @Override
    public long getFirstRunInterval() {
        return getRunInterval();
    }

    @Override
    public JobRunnerResponse runJob(JobRunnerRequest jobInfo) {
        // Any Throwable from the flush is logged and reported as a failed run. The next scheduled
        // run simply tries again.
        try {
            log.debug("Started flushing indexed revisions info cache to disk");
            indexedRevisionsCacheManager.flushIndexedRevisionsInfoCache();
            log.debug("Finished flushing indexed revisions info cache to disk");
            return JobRunnerResponse.success();
        } catch (Throwable ex) {
            log.error("Error running flushing job: " + ex.getMessage(), ex);
            return JobRunnerResponse.failed(ex);
        }
    }

    /**
     * The cache is held per node, so the job is run on every node rather than once per cluster.
     */
    @Override
    public RunMode getRunMode() {
        return RunMode.RUN_LOCALLY;
    }

}
