/*
 * Checks changing a commit's linked issues by hand through the commit issues REST endpoint. The
 * class setup creates two TEST issues and a repository of three commits. Two come from the
 * gitRepository helper, with messages marking them as the developer's, and one is added here by
 * "Administrator". Their hashes are kept in static fields that both tests share, and each test
 * changes a different commit. A change is a string with a prefix, "a:" to add a key and "d:" to
 * remove one. The index updates in the background, so reads after a change poll through waitFor.
 */
package com.galdatix.jira.git.revisions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.jgit.api.Git;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.StubIssueManager;
import com.galdatix.jira.git.gitviewer.ViewerRepositories;

import jirahost.TestJira;
import jirahost.TestJira.Response;

/** A commit's issues set by hand (/repository/{repoId}/commits/{hash}/issues, CommitIssueChangesServiceImpl). */
public class CommitIssuesTest {

    private static String first;
    private static String second;
    private static String developersCommit;
    private static String ownCommit;
    private static String adminsCommit;
    private static int repoId;

    @BeforeClass
    public static void repository() throws Exception {
        TestJira.licensed(true);
        StubIssueManager issues = (StubIssueManager) TestJira.component(IssueManager.class);
        first = issues.createIssue("TEST", "first", "admin").getKey();
        second = issues.createIssue("TEST", "second", "admin").getKey();
        File folder = TestJira.gitRepository(first + " by developer", first + " also by developer");
        try (Git git = Git.open(folder)) {
            Files.writeString(new File(folder, "admin.txt").toPath(), "admin\n");
            git.add().addFilepattern(".").call();
            git.commit().setMessage(first + " by admin").setAuthor("Administrator", "admin@example.com").call();
            // HEAD is the admin commit just made; HEAD~1 and HEAD~2 are the two helper commits,
            // newest first.
            adminsCommit = git.getRepository().resolve("HEAD").name();
            ownCommit = git.getRepository().resolve("HEAD~1").name();
            developersCommit = git.getRepository().resolve("HEAD~2").name();
        }
        repoId = ViewerRepositories.add("commit-issues", folder);
    }

    @Rule
    public final ExternalResource licence = TestJira.licence();

    @Test
    public void keysAddedAndRemovedByHand() throws Exception {
        // Before any change, the commit carries only the key found in its message.
        assertEquals("[\"" + first + "\"]", issuesOf(developersCommit));
        // One request may mix an add of the second issue and a removal of the first, so the link
        // moves from one to the other.
        Response set = post(developersCommit, "admin", "a:" + second, "d:" + first);
        assertEquals(set.toString(), 200, set.status);
        waitFor(developersCommit, "[\"" + second + "\"]");
        // The change also shows from the issue side: the commit is listed under the second issue
        // and no longer under the first.
        assertTrue(commitsOf(second).contains(developersCommit));
        assertFalse(commitsOf(first).contains(developersCommit));
    }

    @Test
    public void onlyAuthorsAdminsAndProjectAdminsMayChange() throws Exception {
        // A user who is not the author gets 403, and the guest cannot even read. An unknown prefix
        // such as "x:" gives 400 even for admin, while the developer may change their own commit.
        assertEquals(403, post(adminsCommit, "developer", "a:" + second).status);
        assertEquals(403, post(adminsCommit, "guest", "a:" + second).status);
        assertEquals(403, TestJira.call("GET", path(adminsCommit), "guest", null, null).status);
        assertEquals(400, post(adminsCommit, "admin", "x:" + second).status);
        assertEquals(200, post(ownCommit, "developer", "a:" + second).status);
    }

    private static String path(String hash) {
        return "/rest/gitplugin/1.0/repository/" + repoId + "/commits/" + hash + "/issues";
    }

    private static Response post(String hash, String user, String... changes) throws Exception {
        // Joins the changes between quotes, e.g. ("a:K2", "d:K1") gives
        // {"changeStrs":["a:K2","d:K1"]}.
        return TestJira.call("POST", path(hash), user, "application/json", "{\"changeStrs\":[\"" + String.join("\",\"", changes) + "\"]}");
    }

    private static String issuesOf(String hash) throws Exception {
        Response response = TestJira.call("GET", path(hash), "developer", null, null);
        assertEquals(response.toString(), 200, response.status);
        // Returns the issueKeys array as JSON text, such as ["TEST-1"], so callers compare strings
        // and key order matters.
        return new org.codehaus.jackson.map.ObjectMapper().readTree(response.body).get("issueKeys").toString();
    }

    /** The index is updated in the background after a change. */
    private static void waitFor(String hash, String keys) throws Exception {
        // Polls up to 100 times, 100 ms apart; the final assert then reports the last value seen.
        for (int i = 0; i < 100 && !keys.equals(issuesOf(hash)); i++) {
            Thread.sleep(100);
        }
        assertEquals(keys, issuesOf(hash));
    }

    /**
     * The status is not checked; callers only search the body text.
     */
    private static String commitsOf(String key) throws Exception {
        return TestJira.call("GET", "/rest/gitplugin/1.0/issues/" + key + "/commits", "developer", null, null).body;
    }
}
