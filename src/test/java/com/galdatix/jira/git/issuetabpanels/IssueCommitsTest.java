/*
 * Checks what the plugin reports about one issue's commits in a repository registered through
 * ViewerRepositories. It covers the issue commits endpoint with files, the branch list, the
 * commit-info endpoints for files, ranges and counts, the summary tab page, and the refusal of a
 * user who cannot browse the project. The repository is built once per class, and the tests only
 * read from it, so they may run in any order.
 */
package com.galdatix.jira.git.issuetabpanels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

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

/** An issue's commits, files and branches (REST, commit info, the roll-up issue tab). */
public class IssueCommitsTest {

    private static final String REST = "/rest/gitplugin/1.0";
    private static String key;
    private static int repoId;
    private static String head;

    @BeforeClass
    public static void repository() throws Exception {
        // Set here because @BeforeClass runs before the per-method licence rule applies.
        TestJira.licensed(true);
        key = ((StubIssueManager) TestJira.component(IssueManager.class)).createIssue("TEST", "commits", "admin").getKey();
        // Three commits: the first and third name the issue and "other work" does not, so two
        // commits reference the issue.
        File folder = TestJira.gitRepository(key + " first", "other work", key + " third");
        repoId = ViewerRepositories.add("issue-commits", folder);
        try (Git git = Git.open(folder)) {
            // head is the third commit, head~1 is "other work" and head~2 is the first commit.
            head = git.getRepository().resolve("HEAD").name();
        }
    }

    @Rule
    public final ExternalResource licence = TestJira.licence();

    @Test
    public void issueCommitsFilesAndRollUpTab() throws Exception {
        JsonNode commits = TestJira.json(TestJira.get(REST + "/issues/" + key + "/commits?showFiles=true", "developer")).get("commits");
        // Only the two commits whose messages name the key.
        assertEquals(2, commits.size());
        // both commits have the same time (seconds), so their order is not fixed
        JsonNode third = commits.get(commits.get(0).get("hash").getTextValue().equals(head) ? 0 : 1);
        assertEquals(key + " third", third.get("message").getTextValue());
        assertEquals("file2.txt", third.get("files").get(0).get("path").getTextValue());
        assertEquals(2, third.get("files").get(0).get("linesAdded").getIntValue());
        // All commits lie on master alone, so the branch list is exactly ["master"].
        assertEquals("[\"master\"]", TestJira.json(TestJira.get(REST + "/issues/branches?key=" + key, "developer")).get("branches").toString());

        // The files of a single commit, paged by skip and count; head's first file matches the one
        // in the issue listing above.
        JsonNode files = TestJira.json(TestJira.get(REST + "/commit-info/files?repoId=" + repoId + "&revision=" + head + "&skip=0&count=10", "developer")).get("files");
        assertEquals("file2.txt", files.get(0).get("path").getTextValue());

        String page = TestJira.get("/browse/" + key + "?page=com.galdatix.jira.git:git-summary-tabpanel", "developer").body;
        assertTrue(page, page.contains("<div id=\"git-summary-tabpanel\">") && page.contains("issue-commits-"));
    }

    @Test
    public void commitsOfRangeFromAndCount() throws Exception {
        String commitInfo = REST + "/commit-info";
        // skipCount=1 passes over head and showCount=1 keeps one commit, which leaves head~1,
        // "other work".
        JsonNode from = TestJira.json(TestJira.get(commitInfo + "/from?repoId=" + repoId + "&revision=" + head + "&skipCount=1&showCount=1", "developer")).get("commits");
        assertEquals(1, from.size());
        assertEquals("other work", from.get(0).get("commitMessage").getTextValue());
        // All three commits lead to head; limiting the count to file1.txt leaves one.
        assertEquals(3, TestJira.json(TestJira.get(commitInfo + "/commits-count?repoId=" + repoId + "&revision=" + head, "developer")).get("commitsCount").getIntValue());
        assertEquals(1, TestJira.json(TestJira.get(commitInfo + "/commits-count?repoId=" + repoId + "&revision=" + head + "&path=file1.txt", "developer")).get("commitsCount").getIntValue());
        // Between head~2 and head, only head is expected to have touched file2.txt.
        JsonNode range = TestJira.json(TestJira.get(commitInfo + "/range?repoId=" + repoId + "&revisionA=" + head + "~2&revisionB=" + head + "&path=file2.txt", "developer")).get("commits");
        assertEquals(1, range.size());
        assertEquals(head, range.get(0).get("revisionId").getTextValue());
        // No commit in this range touched file0.txt, so the answer is an empty list, not an error.
        assertEquals(0, TestJira.json(TestJira.get(commitInfo + "/range?repoId=" + repoId + "&revisionA=" + head + "~1&revisionB=" + head + "&path=file0.txt", "developer")).get("commits").size());
        // head~2 is the first commit, which names the issue, so its issueSummary is the issue's
        // summary "commits".
        JsonNode single = TestJira.json(TestJira.get(commitInfo + "?repoId=" + repoId + "&revision=" + head + "~2", "developer")).get("commit");
        assertEquals("commits", single.get("issueSummary").getTextValue());
    }

    @Test
    public void refusedToUserWhoCannotBrowseTheProject() throws Exception {
        // guest cannot browse the TEST project, and each endpoint must refuse with 403 itself
        // rather than return empty data.
        assertEquals(403, TestJira.call("GET", REST + "/issues/" + key + "/commits", "guest", null, null).status);
        assertEquals(403, TestJira.call("GET", REST + "/commit-info?repoId=" + repoId + "&revision=" + head, "guest", null, null).status);
        assertEquals(403, TestJira.call("GET", REST + "/commit-info/from?repoId=" + repoId + "&revision=" + head, "guest", null, null).status);
    }

    @Test
    public void issueWithoutCommitsShowsNoRevisions() throws Exception {
        // A fresh issue that no commit names, so the tab must show the empty message.
        String other = ((StubIssueManager) TestJira.component(IssueManager.class)).createIssue("TEST", "no commits", "admin").getKey();
        String page = TestJira.get("/browse/" + other + "?page=com.galdatix.jira.git:git-summary-tabpanel", "developer").body;
        assertTrue(page, page.contains("No commits reference this issue."));
    }
}
