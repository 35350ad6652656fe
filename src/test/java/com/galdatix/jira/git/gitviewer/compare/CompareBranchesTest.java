/*
 * Builds one repository for both tests. It has master from TestJira with two commits and a tag
 * v1.0, a feature branch with one more commit, an orphan branch with unrelated history, and a
 * branch named TEST-1 at master. Each tab of the compare pages is requested as the developer and
 * checked on its HTML. The get helper always asserts status 200, so "no common history" and
 * "nothing to compare" are messages on ordinary pages, not error responses.
 */
package com.galdatix.jira.git.gitviewer.compare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.jgit.api.Git;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

import com.galdatix.jira.git.gitviewer.ViewerRepositories;

import jirahost.TestJira;
import jirahost.TestJira.Response;

/** Comparing branches in the Git viewer, as a developer of the mapped project does. */
public class CompareBranchesTest {

    private static int id;
    private static String feature;

    @BeforeClass
    public static void repository() throws Exception {
        TestJira.licensed(true);
        File folder = TestJira.gitRepository("TEST-1 first", "TEST-2 second");
        try (Git git = Git.open(folder)) {
            git.tag().setName("v1.0").call();
            git.checkout().setCreateBranch(true).setName("feature").call();
            // The feature commit changes file0.txt and adds new.txt, which the summary counts
            // below.
            Files.writeString(new File(folder, "file0.txt").toPath(), "line 1\nline changed\nline 3\n");
            Files.writeString(new File(folder, "new.txt").toPath(), "n\n");
            git.add().addFilepattern(".").call();
            feature = git.commit().setMessage("TEST-1 feature work").setAuthor("Developer", "developer@example.com").call().name();
            // a branch with a history of its own
            git.checkout().setOrphan(true).setName("orphan").call();
            // Removing every tracked file from the index leaves the orphan's only commit holding
            // just other.txt.
            git.rm().addFilepattern("file0.txt").addFilepattern("file1.txt").addFilepattern("new.txt").call();
            Files.writeString(new File(folder, "other.txt").toPath(), "o\n");
            git.add().addFilepattern("other.txt").call();
            git.commit().setMessage("TEST-2 unrelated").setAuthor("Developer", "developer@example.com").call();
            git.checkout().setForced(true).setName("master").call();
            // The TEST-1 branch at master is the base that the issue key picks in the first test.
            git.branchCreate().setName("TEST-1").call();
        }
        id = ViewerRepositories.add("compare", folder);
    }

    @Rule
    public final ExternalResource licence = TestJira.licence();

    @Test
    public void comparesABranchWithItsBase() throws Exception {
        Response summary = get("CompareSummaryGit", "feature", "master");
        // new.txt adds its one line and file0.txt adds one line and changes one. That gives +2 ~1
        // -0 in lines and one added and one changed file.
        assertTrue(summary.body, summary.body.contains("Lines: +2 ~1 -0, Files: +1 ~1 -0"));
        assertTrue(summary.body, summary.body.contains("<li>file0.txt: +1 ~1 -0</li>"));
        assertTrue(get("CompareCommitsGit", "feature", "master").body.contains("TEST-1</a> feature work</p>"));
        assertTrue(get("CompareDiffGit", "feature", "master").body.contains("&amp;path=new.txt\">new.txt</a>"));
        // The issues tab turns the keys of the compared commits, here TEST-1 from the feature
        // commit, into a JQL query.
        assertTrue(get("CompareIssuesGit", "feature", "master").body.contains("issuekey in (TEST-1) order by issuekey asc"));
        // the tabs keep a base tag
        String tagged = TestJira.get("/secure/bbb.gp.gitviewer.CompareSummaryGit.jspa?repoId=" + id + "&branchName=feature&baseTagName=v1.0", "developer").body;
        assertTrue(tagged, tagged.contains("CompareCommitsGit.jspa?repoId=" + id + "&branchName=feature&tagName=&commitId=&baseBranchName=&baseTagName=v1.0"));
        String commit = TestJira.get("/secure/bbb.gp.gitviewer.CompareSummaryGit.jspa?repoId=" + id + "&commitId=" + feature + "&baseTagName=v1.0", "developer").body;
        // Comparing a bare commit with a tag labels the page with the base first and an arrow to
        // the commit.
        assertTrue(commit, commit.contains("v1.0 &larr; " + feature));
        // with no base, an issue key picks the branch named after it
        Response issueBase = TestJira.call("GET", "/secure/bbb.gp.gitviewer.CompareSummaryGit.jspa?repoId=" + id + "&branchName=feature&issueKey=TEST-1", "developer", null, null);
        // With no base given, the request is redirected and the branch named after the issue key
        // becomes the base.
        assertTrue(issueBase.toString(), issueBase.location.contains("baseBranchName=TEST-1"));
    }

    @Test
    public void branchesWithoutCommonHistoryOrIdenticalHaveNothingToShow() throws Exception {
        assertTrue(get("CompareDiffGit", "orphan", "master").body.contains("The compared revisions have no common history."));
        assertTrue(get("CompareSummaryGit", "orphan", "master").body.contains("The compared revisions have no common history."));
        Response same = get("CompareDiffGit", "master", "master");
        // A branch compared with itself has zero commits and zero issues.
        assertTrue(same.body, same.body.contains("<p>Commits: 0, Issues: 0</p>") && same.body.contains("There is nothing to compare."));
    }

    private static Response get(String tab, String branch, String base) throws Exception {
        Response response = TestJira.call("GET", "/secure/bbb.gp.gitviewer." + tab + ".jspa?repoId=" + id + "&branchName=" + branch
                + "&baseBranchName=" + base, "developer", null, null);
        assertEquals(response.toString(), 200, response.status);
        return response;
    }
}
