/*
 * Checks the Git commit list a project shows, both in the project view panel and in the legacy
 * project tab panel. The class-wide setup creates one project with one issue and builds a
 * repository whose commits mention that issue twice and a foreign key once. It then registers the
 * repository and maps it to the project through the wizard settings endpoint. Every test reads
 * rendered HTML through the get helper as a given user and never changes the shared repository.
 * The one feature flag a test turns on is turned off again in a finally block, so later tests see
 * the default navigation.
 */
package com.galdatix.jira.git.projecttabpanels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

import com.atlassian.jira.config.FeatureManager;
import com.atlassian.jira.config.StubFeatureManager;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.StubIssueManager;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.StubProjectManager;

import jirahost.TestJira;
import jirahost.TestJira.Response;

/** A project's Git tab (project-centric view panel and the legacy project tab panel). */
public class ProjectGitTabTest {

    private static final String PROJECT = "GITTAB";
    /**
     * Selects the plugin's item on the project page; tests append more query parameters with "&",
     * as in VIEW + "&limit=1".
     */
    private static final String VIEW = "/projects/" + PROJECT + "?selectedItem=com.galdatix.jira.git:git-project-view";

    @BeforeClass
    public static void repository() throws Exception {
        TestJira.licensed(true);
        long projectId = ((StubProjectManager) TestJira.component(ProjectManager.class)).addProject(PROJECT, "Git tab", "admin").getId();
        String key = ((StubIssueManager) TestJira.component(IssueManager.class)).createIssue(PROJECT, "tab", "admin").getKey();
        // Two messages start with the new issue's key, such as "GITTAB-1 one", which the tests
        // expect as GITTAB-1; "TEST-1 unrelated" belongs to another project and must stay off this
        // project's list.
        File folder = TestJira.gitRepository(key + " one", "TEST-1 unrelated", key + " two");
        // The nanoTime suffix keeps the repository name unique on a test host that other test
        // classes also fill.
        int repoId = TestJira.addRepository("project-tab-" + System.nanoTime(), folder);
        // Mapping the repository to the project id is what puts its commits on the project's
        // pages, so the setup stops here unless it answers 200.
        Response mapped = TestJira.call("PUT", "/rest/gitplugin/1.0/repository/" + repoId + "/wizard_settings", "admin", "application/json",
                "{\"projectsIds\":[" + projectId + "],\"gitViewerEnabled\":true,\"sourcesDiffViewEnabled\":true}");
        assertEquals(mapped.toString(), 200, mapped.status);
    }

    @Rule
    public final ExternalResource licence = TestJira.licence();

    @Test
    public void projectViewListsTheProjectCommits() throws Exception {
        String page = get(VIEW, "developer");
        assertTrue(page, page.contains("<div id=\"git-project-view-panel\">"));
        assertTrue(page, page.contains(PROJECT + "-1</a> two") && page.contains(PROJECT + "-1</a> one") && page.contains("file2.txt +2 ~0 -0"));
        assertFalse(page, page.contains("unrelated"));
        // a commit's link opens its Commit page
        String link = page.replaceFirst("(?s).*?href=\"[^\"]*(/secure/bbb\\.gp\\.gitviewer\\.Commit\\.jspa\\?[^\"]*)\".*", "$1");
        assertTrue(page, link.startsWith("/secure/"));
        // The page escapes "&" as "&amp;" inside the attribute, so it is turned back before the
        // link is requested.
        TestJira.get(link.replace("&amp;", "&"), "developer");
    }

    @Test
    public void limitParameterCutsTheList() throws Exception {
        String page = get(VIEW + "&limit=1", "developer");
        // Splitting on the marker gives one more piece than there are markers, so length minus one
        // counts rendered commits; with limit=1 that must be exactly one.
        assertEquals(page, 1, page.split("class=\"git-commit\"").length - 1);
        // With the list cut at one, the page must still carry a link whose limit parameter is 11.
        assertTrue(page, page.contains("limit=11"));
    }

    @Test
    public void noCommitsForUserWhoCannotBrowseTheProject() throws Exception {
        // The helper still demands status 200; the user is refused only the commit entries, not
        // the page.
        assertFalse(get(VIEW, "guest").contains("git-commit"));
    }

    @Test
    public void legacyTabOnlyWithoutProjectCentricNavigation() throws Exception {
        // With default navigation the legacy panel must not render.
        assertFalse(get("/projects/" + PROJECT, "developer").contains("git-project-tabpanel"));
        StubFeatureManager features = (StubFeatureManager) TestJira.component(FeatureManager.class);
        // Turning this flag on switches project-centric navigation off. The finally block switches
        // it back so the other tests, which share the host, keep the default.
        features.enable("com.atlassian.jira.projects.ProjectCentricNavigation.Disabled");
        try {
            String page = get("/projects/" + PROJECT, "developer");
            assertTrue(page, page.contains("<div id=\"git-project-tabpanel\">") && page.contains(PROJECT + "-1</a> two"));
            assertFalse(page, page.contains("<div id=\"git-project-view\">"));
        } finally {
            features.disable("com.atlassian.jira.projects.ProjectCentricNavigation.Disabled");
        }
    }

    /**
     * Fails the calling test on any status other than 200, so callers only inspect the body.
     */
    private static String get(String path, String user) throws Exception {
        Response response = TestJira.call("GET", path, user, null, null);
        assertEquals(response.toString(), 200, response.status);
        return response.body;
    }
}
