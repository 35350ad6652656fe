/*
 * Checks one issue's development panel. The issue page must render the panel with the issue key in
 * its escaped data. The issuegitdetails endpoints must report a branch named after the issue, how
 * far it is ahead, and a tag, while a user who cannot browse the project gets 403 everywhere. The
 * repository is built once per class: a feature branch with one commit and a tag, after which the
 * checkout returns to master so the feature work exists only on the branch.
 */
package com.galdatix.jira.git.issuewebpanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.codehaus.jackson.JsonNode;
import org.eclipse.jgit.api.Git;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.StubIssueManager;
import com.galdatix.jira.git.gitviewer.ViewerRepositories;

import jirahost.TestJira;

/** An issue's development panel (web panel with its condition and context provider, /issuegitdetails). */
public class DevelopmentPanelTest {

    private static final String DETAILS = "/rest/gitplugin/1.0/issuegitdetails";
    private static String key;
    private static int repoId;

    @BeforeClass
    public static void repository() throws Exception {
        TestJira.licensed(true);
        key = ((StubIssueManager) TestJira.component(IssueManager.class)).createIssue("TEST", "panel", "admin").getKey();
        File folder = TestJira.gitRepository("init");
        try (Git git = Git.open(folder)) {
            // The branch name starts with the issue key, which is how the panel links it to the
            // issue.
            git.checkout().setCreateBranch(true).setName(key + "-feature").call();
            Files.writeString(new File(folder, "feature.txt").toPath(), "feature\n");
            git.add().addFilepattern(".").call();
            git.commit().setMessage(key + " feature").setAuthor("Developer", "developer@example.com").call();
            // The tag points at the feature commit, which master does not contain.
            git.tag().setName("v-" + key).call();
            // Back to master, so master stays at "init" and the one feature commit is what "ahead"
            // counts.
            git.checkout().setName("master").call();
        }
        repoId = ViewerRepositories.add("panel", folder);
    }

    @Rule
    public final ExternalResource licence = TestJira.licence();

    @Test
    public void panelShowsTheIssueBranchesAndTags() throws Exception {
        String page = TestJira.get("/browse/" + key, "developer").body;
        assertTrue(page, page.contains("<div id=\"git-issue-web-panel\">"));
        // The key appears HTML-escaped as &quot;, because the panel data is JSON inside an
        // attribute.
        assertTrue(page, page.contains("&quot;issueKey&quot;:&quot;" + key + "&quot;"));

        JsonNode branch = TestJira.json(TestJira.get(DETAILS + "/issue/" + key, "developer")).get("branches").get(0);
        assertEquals(key + "-feature", branch.get("name").getTextValue());
        assertEquals(repoId, branch.get("repoId").getIntValue());
        // The branch has one commit that master lacks, so ahead is 1.
        assertEquals(1, TestJira.json(TestJira.get(DETAILS + "/" + repoId + "?branch=" + key + "-feature", "developer")).get("ahead").getIntValue());
        // tagsPerRepository limits the tags returned per repository; this repository has only one
        // tag.
        JsonNode tags = TestJira.json(TestJira.get(DETAILS + "/issue/" + key + "/tag?tagsPerRepository=5", "developer")).get("tags");
        assertEquals("v-" + key, tags.get(0).get("name").getTextValue());
    }

    @Test
    public void hiddenAndRefusedForUserWhoCannotBrowseTheProject() throws Exception {
        // The issue page itself is refused with 403, not just the panel data.
        assertEquals(403, TestJira.call("GET", "/browse/" + key, "guest", null, null).status);
        assertEquals(403, TestJira.call("GET", DETAILS + "/issue/" + key, "guest", null, null).status);
        assertEquals(403, TestJira.call("GET", DETAILS + "/issue/" + key + "/tag?tagsPerRepository=5", "guest", null, null).status);
    }
}
