/*
 * Checks the commit e-mail path end to end. The developer turns on commit e-mails through the
 * profile REST call, and the profile panel's context must show that setting. The developer then
 * watches a new repository, a new commit naming an issue is indexed, and running the host's mail
 * queue job writes mails into a temporary outbox folder. The mail that names the issue key must go
 * to the developer and show the two-line message with its quotes as HTML.
 */
package com.galdatix.jira.git.notifications;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.PersonIdent;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.StubIssue;
import com.atlassian.jira.issue.StubIssueManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.StubJiraAuthenticationContext;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.StubSchedulerService;
import com.galdatix.jira.git.users.profile.UserProfileData;
import com.galdatix.jira.git.users.profile.UserProfilePanel;

import jirahost.MailQueueFlushJob;
import jirahost.TestJira;
import jirahost.TestJira.Response;

/** A watcher who wants commit e-mails gets one for a new commit, sent by the host's mail queue job. */
public class CommitEmailsTest {

    @Rule
    public final ExternalResource licence = TestJira.licence();

    @Test
    public void watcherGetsMailAboutNewCommit() throws Exception {
        File outbox = Files.createTempDirectory("outbox").toFile();
        // The outbox folder is passed to the host through the mail.outbox system property, and the
        // test later reads the sent mails from it.
        System.setProperty("mail.outbox", outbox.getPath());
        Response profile = TestJira.call("POST", "/rest/gitplugin/1.0/user-profile", "developer",
                "application/x-www-form-urlencoded", "sendCommitEmails=true");
        assertTrue(profile.toString(), profile.body.contains("\"sendCommitEmails\":true"));
        StubJiraAuthenticationContext context = (StubJiraAuthenticationContext) TestJira.component(JiraAuthenticationContext.class);
        // The developer is logged in only for the getContextMap call and logged out right after,
        // so the panel builds its context for that user.
        context.setLoggedInUser(TestJira.component(UserManager.class).getUserByName("developer"));
        Map<String, Object> panel = TestJira.host().components().create(UserProfilePanel.class).getContextMap(new HashMap<String, Object>());
        context.setLoggedInUser(null);
        assertTrue(((UserProfileData) panel.get("profile")).getSendCommitEmails());

        StubIssue issue = ((StubIssueManager) TestJira.component(IssueManager.class)).createIssue("TEST", "mail me", "admin");
        File folder = TestJira.gitRepository("initial commit");
        // nanoTime keeps the repository name unique in the shared host.
        int repoId = TestJira.addRepository("mail-" + System.nanoTime(), folder);
        Response watch = TestJira.call("PUT", "/rest/gitplugin/1.0/watch", "developer",
                "application/x-www-form-urlencoded", "repoId=" + repoId + "&watched=true");
        // A count of 1 shows the developer is now this repository's only watcher.
        assertTrue(watch.toString(), watch.body.contains("\"watchersCount\":1"));

        try (Git git = Git.open(folder)) {
            Files.writeString(new File(folder, "more.txt").toPath(), "more");
            git.add().addFilepattern(".").call();
            // Dated 60 000 ms ahead, so its time is strictly later than the initial commit's,
            // which could otherwise fall in the same second.
            PersonIdent admin = new PersonIdent("Administrator", "admin@example.com",
                    new Date(System.currentTimeMillis() + 60_000L), TimeZone.getDefault());
            // The blank line and the quotes in the message are what the HTML check at the end
            // looks for.
            git.commit().setMessage(issue.getKey() + " more work\n\nin \"two\" lines").setAuthor(admin).setCommitter(admin).call();
        }
        // The reindex picks up the new commit, and the job run right after it sends the mail that
        // was queued.
        TestJira.reindex(repoId);
        ((StubSchedulerService) TestJira.component(SchedulerService.class)).runJobNow(MailQueueFlushJob.JOB_ID);

        String mail = "";
        // The outbox may hold several mails; the last one whose text contains "(KEY)" is kept.
        for (File sent : outbox.listFiles()) {
            if (Files.readString(sent.toPath()).contains("(" + issue.getKey() + ")")) {
                mail = Files.readString(sent.toPath());
            }
        }
        assertTrue(mail, mail.contains("To: developer@example.com"));
        // Expects the message after the link: line breaks become <br> followed by a newline, and
        // quotes become &quot;.
        assertTrue(mail, mail.contains("</a> more work<br>\n<br>\nin &quot;two&quot; lines"));
    }
}
