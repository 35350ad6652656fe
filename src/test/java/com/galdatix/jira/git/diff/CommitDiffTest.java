/*
 * Commits a change to file0.txt in a fresh repository, adds that repository through
 * ViewerRepositories, and checks the unified diff, HTML-escaped, that the diff page renders for
 * the developer user.
 */
package com.galdatix.jira.git.diff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.jgit.api.Git;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

import com.galdatix.jira.git.gitviewer.ViewerRepositories;

import jirahost.TestJira;
import jirahost.TestJira.Response;

/** A commit's diff at /secure/GitDiff.jspa, as a developer of the mapped project opens it. */
public class CommitDiffTest {

    @Rule
    public final ExternalResource licence = TestJira.licence();

    @Test
    public void showsTheHunksOfACommit() throws Exception {
        File folder = TestJira.gitRepository("TEST-1 first");
        String revision;
        try (Git git = Git.open(folder)) {
            Files.writeString(new File(folder, "file0.txt").toPath(), "line 1\nList<String> items\nline 3\n");
            git.add().addFilepattern(".").call();
            revision = git.commit().setMessage("TEST-1 change").setAuthor("Developer", "developer@example.com").call().name();
        }
        int id = ViewerRepositories.add("commit-diff", folder);

        Response page = TestJira.call("GET", "/secure/GitDiff.jspa?repoId=" + id + "&revision=" + revision, "developer", null, null);

        assertEquals(page.toString(), 200, page.status);
        // The angle brackets in the added line must come out escaped as &lt; and &gt;.
        assertTrue(page.body, page.body.contains("file0.txt</h3>\n<pre>\n@@ -1,2 +1,3 @@\n line 1\n-line 0\n+List&lt;String&gt; items\n+line 3\n</pre>"));
    }
}
