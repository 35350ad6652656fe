/*
 * Sets up one repository for both tests, with a commit adding dir/a.txt tagged v1, mapped to
 * project TEST through ViewerRepositories. It then drives the Git viewer's pages, REST calls and
 * menu as the developer. Pages are checked on the HTML they return, so link parameters appear
 * joined by &amp; and slashes in paths are encoded.
 */
package com.galdatix.jira.git.gitviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.jgit.api.Git;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;


import jirahost.TestJira;
import jirahost.TestJira.Response;

/** The Git viewer's pages, REST and menu, as a developer of the mapped project uses them. */
public class GitViewerTest {

    /**
     * These are set once in repository() and read by every test; the tests only read the
     * repository.
     */
    private static int id;
    private static String head;

    @BeforeClass
    public static void repository() throws Exception {
        TestJira.licensed(true);
        File folder = TestJira.gitRepository("TEST-1 first");
        try (Git git = Git.open(folder)) {
            new File(folder, "dir").mkdir();
            Files.writeString(new File(folder, "dir/a.txt").toPath(), "a\n");
            git.add().addFilepattern(".").call();
            head = git.commit().setMessage("TEST-2 add a").setAuthor("Developer", "developer@example.com").call().name();
            // The tag points at head, the commit that adds dir/a.txt.
            git.tag().setName("v1").call();
        }
        id = ViewerRepositories.add("viewer", folder);
    }

    @Rule
    public final ExternalResource licence = TestJira.licence();

    @Test
    public void browsesFilesCommitsAndFavourites() throws Exception {
        // a menu link names the repository only: the page moves on to its main branch
        Response start = TestJira.call("GET", "/secure/bbb.gp.gitviewer.BrowseGit.jspa?repoId=" + id, "developer", null, null);
        // The redirect fills the branch with master and keeps tag, commit and path as empty
        // parameters.
        assertTrue(start.toString(), start.location.endsWith("/secure/bbb.gp.gitviewer.BrowseGit.jspa?repoId=" + id + "&branchName=master&tagName=&commitId=&path="));
        Response browse = TestJira.get("/secure/bbb.gp.gitviewer.BrowseGit.jspa?repoId=" + id + "&branchName=master&path=dir", "developer");
        // The file link uses the revision master, with dir/a.txt encoded as dir%2Fa.txt.
        assertTrue(browse.body, browse.body.contains("ViewGitFileContent.jspa?repoId=" + id + "&amp;revision=master&amp;path=dir%2Fa.txt\">a.txt</a>"));
        // on a tag, the folder links and the tabs stay on it
        String tagged = TestJira.get("/secure/bbb.gp.gitviewer.BrowseGit.jspa?repoId=" + id + "&tagName=v1", "developer").body;
        assertTrue(tagged, tagged.contains("&amp;tagName=v1&amp;commitId=&amp;path=dir\">dir/</a>") && tagged.contains("Commits.jspa?repoId=" + id + "&branchName=&tagName=v1&"));
        String commits = TestJira.get("/secure/bbb.gp.gitviewer.Commits.jspa?repoId=" + id + "&branchName=master", "developer").body;
        // The commit list is loaded from REST in pages, starting at skipCount 0 with 40 commits.
        assertTrue(commits, commits.contains("/rest/gitplugin/1.0/commit-info/from?repoId=" + id + "&amp;revision=master&amp;path=&amp;skipCount=0&amp;showCount=40\">"));
        assertEquals("a\n", TestJira.get("/rest/gitplugin/1.0/files/" + id + "/master/dir/a.txt", "developer").body);
        Response lastChanges = TestJira.get("/rest/gitplugin/1.0/lastChangesCommits/" + id + "/branch?branch=master&path=", "developer");
        // At the root, the last-change listing names the folder dir together with head, the commit
        // that added it.
        assertTrue(lastChanges.body, lastChanges.body.contains("\"path\":\"dir\",\"name\":\"dir\"") && lastChanges.body.contains(head));
        assertTrue(TestJira.get("/secure/bbb.gp.gitviewer.Commit.jspa?repoId=" + id + "&commitId=" + head, "developer").body.contains("TEST-2</a> add a</p>"));
        // This favourite is what fills the favourites section of the menu checked below, so the
        // call must come first.
        assertEquals(200, TestJira.call("POST", "/rest/gitplugin/1.0/favourites/" + id, "developer", null, null).status);

        // the Git menu, as Jira fills it from its conditions and link factories
        String menu = TestJira.get("/menu/git-viewer-menu", "developer").body;
        for (String section : new String[] {"git-viewer-current-section", "git-viewer-favourites-section"}) {
            // Cutting from the section's opening div to the first closing div keeps each check
            // within that section's links.
            String links = menu.substring(menu.indexOf("<div id=\"" + section + "\">"));
            assertTrue(menu, links.substring(0, links.indexOf("</div>")).contains("repoId=" + id + "\""));
        }
    }

    @Test
    public void browseOfAMissingRevisionIsRefusedAndOfAMissingPathListsNothing() throws Exception {
        // Forty digits in the shape of a full commit id, which the repository does not contain.
        String missing = "0123456789012345678901234567890123456789";
        Response revision = TestJira.get("/secure/bbb.gp.gitviewer.BrowseGit.jspa?repoId=" + id + "&commitId=" + missing, "developer");
        assertTrue(revision.body, revision.body.contains("<li>Revision " + missing + " was not found.</li>"));
        Response path = TestJira.get("/secure/bbb.gp.gitviewer.BrowseGit.jspa?repoId=" + id + "&branchName=master&path=nope", "developer");
        // A missing path is not refused: the page lists no files and still names the folder, with
        // an empty parent path.
        assertTrue(path.body, path.body.contains("{\"files\":[],\"upperDirectory\":{\"path\":\"\",\"name\":\"nope\""));
    }
}
