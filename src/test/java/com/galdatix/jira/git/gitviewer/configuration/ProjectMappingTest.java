/*
 * Creates repositories through REST as admin, each test with its own. It checks who may list them
 * and read their branches before and after mapping to a project, and that the developer is refused
 * every admin operation. It also checks that running ClearProjectMappingAndSettingsJob drops the
 * mappings of a project that has been removed. Visibility is read from the repositories list by
 * matching ids.
 */
package com.galdatix.jira.git.gitviewer.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.StubProjectManager;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.StubSchedulerService;
import com.atlassian.scheduler.config.JobId;
import com.galdatix.jira.git.jobs.ClearProjectMappingAndSettingsJob;

import jirahost.TestJira;
import jirahost.TestJira.Response;

/** A repository is seen through the projects it is mapped to; mappings of deleted projects are cleared by the job. */
public class ProjectMappingTest {

    private static final String REST = "/rest/gitplugin/1.0/repository";
    private static final long TEST_PROJECT = 10000L;

    @Rule
    public final ExternalResource licence = TestJira.licence();

    @Test
    public void mappedRepositoryIsSeenByProjectBrowsersOnly() throws Exception {
        int id = createRepository(null);
        // An unmapped repository is hidden from the developer, and reading its branches is refused
        // with 403.
        assertFalse(listed("developer", id));
        assertEquals(403, TestJira.call("GET", REST + "/branches?repoId=" + id, "developer", null, null).status);

        Response mapped = TestJira.call("PUT", REST + "/" + id + "/wizard_settings", "admin", "application/json", "{\"projectsIds\":[" + TEST_PROJECT + "]}");
        assertEquals(mapped.toString(), 200, mapped.status);
        assertTrue(listed("developer", id));
        assertEquals(200, TestJira.call("GET", REST + "/branches?repoId=" + id, "developer", null, null).status);
        // The guest stays refused after mapping, so listing and branch access depend on the user
        // and not only on the mapping.
        assertFalse(listed("guest", id));
        assertEquals(403, TestJira.call("GET", REST + "/branches?repoId=" + id, "guest", null, null).status);
    }

    @Test
    public void clearJobRemovesMappingsOfDeletedProjects() throws Exception {
        StubProjectManager projects = (StubProjectManager) TestJira.component(ProjectManager.class);
        // The key varies with nanoTime so each run adds a new project; the remainder keeps it to
        // at most five digits after GONE.
        Long projectId = projects.addProject("GONE" + (System.nanoTime() % 100000), "Deleted project", "admin").getId();
        // The repository is created already mapped to the new project, which the manager then
        // reports as its only project.
        int id = createRepository(projectId);
        ProjectMappingManager mapping = TestJira.component(ProjectMappingManager.class);
        assertEquals(Collections.singletonList(projectId), mapping.getMappingProjectsForRepository(id));

        projects.removeProject(projectId);
        // The job runs at once through the stub scheduler, looked up by its class name, instead of
        // waiting for a schedule.
        JobRunnerResponse run = ((StubSchedulerService) TestJira.component(SchedulerService.class))
                .runJobNow(JobId.of(ClearProjectMappingAndSettingsJob.class.getName()));
        assertTrue(String.valueOf(run), run.isSuccess());
        assertTrue(mapping.getMappingProjectsForRepository(id).isEmpty());
    }

    @Test
    public void adminOperationsAreRefusedForDeveloper() throws Exception {
        int id = createRepository(null);
        assertEquals(403, TestJira.call("POST", REST, "developer", "application/json",
                "{\"origin\":\"" + TestJira.gitRepository("x").getAbsolutePath() + "\",\"displayName\":\"by developer\"}").status);
        assertEquals(403, TestJira.call("PUT", REST + "/" + id + "/wizard_settings", "developer", "application/json",
                "{\"projectsIds\":[" + TEST_PROJECT + "]}").status);
        // The refused mapping left the repository unmapped, so the developer still cannot see it.
        assertFalse(listed("developer", id));
        String page = TestJira.call("POST", "/secure/GPGlobalSettings.jspa", "developer", "application/x-www-form-urlencoded",
                "gitOperationsTimeoutInSeconds=5").body;
        // The settings page answers with a message in its body, so the body is what is checked
        // here.
        assertTrue(page, page.contains("You need administrator rights for this page."));
        assertEquals(403, TestJira.call("GET", "/secure/ViewSshKeys.jspa", "developer", null, null).status);
    }

    private static int createRepository(Long projectId) throws Exception {
        Response created = TestJira.call("POST", REST, "admin", "application/json", "{\"origin\":\"" + TestJira.gitRepository("TEST-1 one").getAbsolutePath()
                + "\",\"displayName\":\"mapping-" + System.nanoTime() + "\"" + (projectId == null ? "" : ",\"projectMappingIds\":[" + projectId + "]") + "}");
        assertEquals(created.toString(), 200, created.status);
        return new ObjectMapper().readTree(created.body).get("id").getIntValue();
    }

    private static boolean listed(String user, int id) throws Exception {
        // Reads the repositories array of the list as the given user and looks for the id there.
        for (JsonNode repository : new ObjectMapper().readTree(TestJira.call("GET", REST, user, null, null).body).get("repositories")) {
            if (repository.get("id").getIntValue() == id) {
                return true;
            }
        }
        return false;
    }
}
