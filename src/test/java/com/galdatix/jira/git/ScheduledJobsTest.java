/*
 * Runs jobs the add-on registered with the stub scheduler, addressed by ids that are the job
 * classes' names, and checks their effects on disk. Garbage collection must pack a fetching
 * repository's loose objects. The flush job must write the indexed revisions cache file under
 * local home. setUp turns the licence on and keeps the scheduler before every test.
 */
package com.galdatix.jira.git;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Before;
import org.junit.Test;

import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.StubSchedulerService;
import com.atlassian.scheduler.config.JobId;
import com.galdatix.jira.git.gitmanager.MultipleGitRepositoryManager;
import com.galdatix.jira.git.gitmanager.SingleGitManager;
import com.galdatix.jira.git.globalsettings.GlobalSettingsManager;
import com.galdatix.jira.git.jobs.FlushIndexedRevisionsCacheJob;
import com.galdatix.jira.git.jobs.GarbageCollectionJob;

import jirahost.TestJira;

/** The scheduled jobs, registered at start: garbage collection with statistics, cache flush. */
public class ScheduledJobsTest {

    /**
     * runJobNow returns the job's JobRunnerResponse, so each job has finished when the call
     * returns.
     */
    private StubSchedulerService scheduler;

    @Before
    public void setUp() {
        TestJira.licensed(true);
        scheduler = (StubSchedulerService) TestJira.component(SchedulerService.class);
    }

    @Test
    public void garbageCollectionPacksLooseObjects() throws Exception {
        // a repository that fetches from its origin: gc runs only on those and on hosted ones
        TestJira.Response created = TestJira.call("POST", "/rest/gitplugin/1.0/repository", "admin", "application/json",
                "{\"origin\":\"" + TestJira.gitRepository("TEST-1 one", "TEST-2 two").getAbsolutePath()
                        + "\",\"displayName\":\"gc-" + UUID.randomUUID() + "\",\"enableFetches\":true}");
        // The create call answers with the new repository's JSON, and its id addresses the
        // repository from here on.
        int id = new ObjectMapper().readTree(created.body).get("id").getIntValue();
        // Reindexes before statistics are read. The loose-object precondition below must hold, or
        // the packing check would prove nothing.
        TestJira.reindex(id);
        SingleGitManager repository = TestJira.component(MultipleGitRepositoryManager.class).getGitManager(id);
        assertTrue(repository.getEnableFetches() || repository.isHosted());
        assertTrue(repository.getRepositoryStatistic().numberOfLooseObjects > 0);
        GlobalSettingsManager settings = TestJira.component(GlobalSettingsManager.class);
        Integer before = settings.getGcJobMaxLooseObjectsCount();
        // A limit of 0 lets the repository's few loose objects count as enough for the job to
        // pack.
        settings.setGcJobMaxLooseObjectsCount(0);
        try {
            JobRunnerResponse response = scheduler.runJobNow(JobId.of(GarbageCollectionJob.class.getName()));
            assertTrue(String.valueOf(response), response.isSuccess());
        } finally {
            // Restored in finally, so a failing job cannot leave the limit at 0 for other tests.
            settings.setGcJobMaxLooseObjectsCount(before);
        }
        // After the run every object sits in a pack: 0 loose and more than 0 packed.
        assertEquals(0, repository.getRepositoryStatistic().numberOfLooseObjects);
        assertTrue(repository.getRepositoryStatistic().numberOfPackedObjects > 0);
    }

    @Test
    public void flushWritesTheIndexedRevisionsCache() throws Exception {
        int id = TestJira.addRepository("flush-" + UUID.randomUUID(), TestJira.gitRepository("TEST-1 one"));
        File cache = new File(TestJira.component(JiraHome.class).getLocalHomePath(), "data/git-plugin/indexed-revisions-info-cache");
        // Deleting the file first means that its contents afterwards can only come from this run.
        Files.deleteIfExists(cache.toPath());
        JobId flush = JobId.of(FlushIndexedRevisionsCacheJob.class.getName());
        // The job must already be registered at start, not created by this test.
        assertNotNull(scheduler.getJobConfig(flush));
        assertTrue(scheduler.runJobNow(flush).isSuccess());
        // Repository ids appear as quoted strings; id 7, for example, must show up as "7".
        assertTrue(Files.readString(cache.toPath()).contains("\"" + id + "\""));
    }
}
