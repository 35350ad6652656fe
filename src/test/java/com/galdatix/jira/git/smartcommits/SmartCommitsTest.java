/*
 * Checks smart-commit commands that run when newly indexed commits name an issue. Each test makes
 * a fresh issue, and commitAndIndex builds a new repository around it. The repository is
 * registered once, which indexes it, then gets one commit per message by the given user, and is
 * reindexed. The tests then read the stub issue's state, its rendered page and the mails sent.
 */
package com.galdatix.jira.git.smartcommits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.jgit.api.Git;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.StubIssue;
import com.atlassian.jira.issue.StubIssueManager;
import com.atlassian.jira.issue.status.StubStatus;
import com.galdatix.jira.git.ao.dao.CodeReviewDao;
import com.galdatix.jira.git.ao.model.PullRequestEntryV2.ConfType;
import com.galdatix.jira.git.ao.model.PullRequestEntryV2.State;

import jirahost.TestJira;

/** Smart commits run when new commits are indexed; then the rules of their commands. */
public class SmartCommitsTest {

    @Rule
    public final ExternalResource licence = TestJira.licence();

    private static StubIssue newIssue() {
        return ((StubIssueManager) TestJira.component(IssueManager.class)).createIssue("TEST", "smart commits", "admin");
    }

    /** A repository indexed once; then each message becomes a new commit by the user, indexed again. */
    private static void commitAndIndex(String user, String... messages) throws Exception {
        // The initial commit names no key, so the first index links nothing.
        File folder = TestJira.gitRepository("initial commit");
        int repoId = TestJira.addRepository("smart-" + System.nanoTime(), folder);
        try (Git git = Git.open(folder)) {
            for (String message : messages) {
                // A file named by nanoTime gives each commit a new file, so no commit is empty.
                Files.writeString(new File(folder, "f" + System.nanoTime()).toPath(), message);
                git.add().addFilepattern(".").call();
                git.commit().setMessage(message).setAuthor(user, user + "@example.com").call();
            }
        }
        // Reindexing after the commits makes them new to the index, which is when their commands
        // run.
        TestJira.reindex(repoId);
    }

    @Test
    public void commentTimeAndTransitionRunOnTheIssue() throws Exception {
        StubIssue issue = newIssue();
        CodeReviewDao reviews = TestJira.component(CodeReviewDao.class);
        // Opens a pull request for the issue, from branch feature to master; the last assertion
        // expects it closed.
        reviews.createRequest(issue.getId(), 1, ConfType.BRANCH, "feature", ConfType.BRANCH, "master", "admin", State.OPEN);
        // One message holds three commands: comment "fixed it", time "1h 30m" with the text
        // "tests", and the start-progress transition.
        commitAndIndex("developer", issue.getKey() + " #comment fixed it #time 1h 30m tests #start-progress");
        assertEquals(1, issue.getComments().size());
        assertEquals("fixed it", issue.getComments().get(0).body);
        // 1h 30m gives 3600 + 1800 = 5400 seconds.
        assertEquals(5400, issue.getWorklogs().get(0).timeSpentSeconds);
        assertEquals(StubStatus.IN_PROGRESS, issue.getStatusObject());
        String page = TestJira.get("/browse/" + issue.getKey(), "developer").body;
        assertTrue(page, page.contains("<div id=\"status\">In Progress</div>") && page.contains("<div class=\"comment\">Developer: fixed it</div>")
                && page.contains("<div class=\"worklog\">Developer: 1 hour, 30 minutes tests</div>"));
        // the transition's issue event closes the pull request of an issue that is no longer in code review
        assertEquals(0, reviews.findRequestsForIssue(issue.getId(), State.OPEN).size());
    }

    @Test
    public void unknownTransitionChangesNothingAndMailsTheAuthor() throws Exception {
        StubIssue issue = newIssue();
        commitAndIndex("developer", issue.getKey() + " #fly-away");
        // The unknown transition leaves the issue in TO_DO.
        assertEquals(StubStatus.TO_DO, issue.getStatusObject());
        // All mails sent so far, as one text.
        String mails = TestJira.sentMails();
        // The mail goes to the address set as the commit's author.
        assertTrue(mails, mails.contains("To: developer@example.com"));
        // The hyphen in the command becomes a space, and the quotes around it are HTML-escaped as
        // &#39;.
        assertTrue(mails, mails.contains("No transition &#39;fly away&#39;"));
    }
}
