package com.galdatix.jira.git.comments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.jgit.api.Git;
import org.junit.Before;
import org.junit.Test;

import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.StubIssue;
import com.atlassian.jira.issue.StubIssueManager;
import com.atlassian.jira.issue.status.StubStatus;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.StubProjectManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.StubPermissionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.groups.StubGroupManager;
import com.atlassian.jira.user.util.StubUserManager;
import com.atlassian.jira.user.util.UserManager;
import com.galdatix.jira.git.globalsettings.GlobalSettingsManager;

import jirahost.TestJira;
import jirahost.TestJira.Response;

/** Pull requests in Jira, review comments and the code review tab, through /review and the issue page. */
public class CodeReviewTest {

    /**
     * Content type for the review endpoints, which take their parameters form-encoded in the body.
     */
    private static final String FORM = "application/x-www-form-urlencoded";

    /**
     * Static because JUnit builds a new instance for each test; these fields carry the one shared
     * repository from the first setup to later tests.
     */
    private static File folder;
    private static int repoId;
    private static String master;
    private static String feature;

    @Before
    public void repositoryWithABranch() throws Exception {
        // Set ahead of the early return, so licensing is applied before every test even when the
        // repository already exists.
        TestJira.licensed(true);
        if (repoId != 0) {
            return;
        }
        GlobalSettingsManager settings = TestJira.component(GlobalSettingsManager.class);
        // Both features are on for the tests; the first test turns code comments off briefly and
        // restores them in a finally block.
        settings.setEnabledPullReqCreation(true);
        settings.setEnabledCodeComments(true);
        ((StubUserManager) TestJira.component(UserManager.class)).addUser("reviewer", "Reviewer", "reviewer@example.com", "reviewer");
        ((StubGroupManager) TestJira.component(GroupManager.class)).addUserToGroup("reviewer", "jira-developers");

        // The repository starts with a commit whose message names TEST-1; master is captured as
        // HEAD before any branch exists.
        folder = TestJira.gitRepository("TEST-1 first");
        try (Git git = Git.open(folder)) {
            master = git.getRepository().resolve("HEAD").name();
            git.checkout().setCreateBranch(true).setName("feature").call();
            Files.writeString(new File(folder, "file0.txt").toPath(), "line 1\nchanged\n");
            feature = git.commit().setAll(true).setMessage("TEST-1 change").setAuthor("Developer", "developer@example.com").call().name();
            // Returning to master leaves the working copy on master for the rest of the run.
            git.checkout().setName("master").call();
        }
        // Finds the TEST project's id so the repository is mapped to it; if no project has that
        // key the id stays 0.
        long testProject = 0;
        for (Project project : TestJira.component(ProjectManager.class).getProjectObjects()) {
            if ("TEST".equals(project.getKey())) {
                testProject = project.getId();
            }
        }
        // The nanoTime suffix keeps the display name unique on the shared host, and revision
        // indexing plus the git viewer are enabled for the commit and compare pages used below.
        Response created = TestJira.call("POST", "/rest/gitplugin/1.0/repository", "admin", "application/json",
                "{\"origin\":\"" + folder.getAbsolutePath() + "\",\"displayName\":\"review-" + System.nanoTime()
                        + "\",\"revisionIndexing\":true,\"gitViewerEnabled\":true,\"projectMappingIds\":[" + testProject + "]}");
        assertEquals(created.toString(), 200, created.status);
        repoId = TestJira.json(created).get("id").getIntValue();
        // Reindexing makes the two commits known to the plugin before any test queries them.
        TestJira.reindex(repoId);
    }

    /**
     * Each call creates a new issue with a nanoTime summary, so every pull request belongs to its
     * own issue.
     */
    private static String newIssue() {
        // by default code review needs a resolved issue
        StubIssue issue = ((StubIssueManager) TestJira.component(IssueManager.class)).createIssue("TEST", "review " + System.nanoTime(), "developer");
        issue.setStatus(StubStatus.DONE);
        return issue.getKey();
    }

    /** An open pull request of a new issue, from a new branch at master to feature. */
    private static int pullRequestFrom(String base) throws Exception {
        try (Git git = Git.open(folder)) {
            // The new branch points at the master commit; callers pass names not used before,
            // because JGit refuses to create a branch whose name already exists.
            git.branchCreate().setName(base).setStartPoint(master).call();
        }
        Response request = TestJira.call("POST", "/rest/gitplugin/1.0/review/pull-requests", "developer", FORM,
                "issueKey=" + newIssue() + "&repoId=" + repoId + "&fromRef=" + base + "&toRef=feature");
        assertEquals(request.toString(), 200, request.status);
        return TestJira.json(request).get("id").getIntValue();
    }

    private static int commentOnCommit(String user, String text) throws Exception {
        Response comment = TestJira.call("POST", "/rest/gitplugin/1.0/review/comments/for-commit", user, FORM,
                "comment=" + text + "&repoId=" + repoId + "&commitId=" + feature + "&filename=file0.txt&oldLineNumber=0&newLineNumber=2");
        // Success is judged by a "comment" object in the response body, not by the status code.
        assertTrue(comment.toString(), TestJira.json(comment).has("comment"));
        return TestJira.json(comment).get("comment").get("id").getIntValue();
    }

    @Test
    public void pullRequestCommentsAndTheCodeReviewTab() throws Exception {
        // A fresh issue and a pull request from master to feature, both branches existing since
        // setup.
        String issue = newIssue();
        Response request = TestJira.call("POST", "/rest/gitplugin/1.0/review/pull-requests", "developer", FORM,
                "issueKey=" + issue + "&repoId=" + repoId + "&fromRef=master&toRef=feature");
        assertEquals(request.toString(), 200, request.status);
        int pullRequestId = TestJira.json(request).get("id").getIntValue();

        // All three comment kinds use the same file and line anchors, so each one appears beside
        // the "+changed" line.
        Response prComment = TestJira.call("POST", "/rest/gitplugin/1.0/review/comments/for-pull-request", "developer", FORM,
                "comment=on-the-pull-request&pullRequestId=" + pullRequestId + "&repoId=" + repoId + "&commitId=" + feature
                        + "&filename=file0.txt&oldLineNumber=0&newLineNumber=2");
        assertTrue(prComment.toString(), TestJira.json(prComment).has("comment"));
        Response compareComment = TestJira.call("POST", "/rest/gitplugin/1.0/review/comments/for-compare-2-commits", "developer", FORM,
                "comment=on-the-compare&repoId=" + repoId + "&baseCommitId=" + master + "&commitId=" + feature
                        + "&filename=file0.txt&oldLineNumber=0&newLineNumber=2&issueKey=" + issue);
        assertTrue(compareComment.toString(), TestJira.json(compareComment).has("comment"));
        // the pull request's file diff shows its comments even with code comments off
        String compare = TestJira.get("/secure/bbb.gp.gitviewer.CompareDiffGit.jspa?pullRequestId=" + pullRequestId, "developer").body;
        // Cuts the GitDiff link for file0.txt out of the compare page, from the link start up to
        // the anchor text, and turns &amp; back into & so the link works as a request path.
        String fileDiff = compare.substring(compare.indexOf("GitDiff.jspa?"), compare.indexOf("\">file0.txt</a>")).replace("&amp;", "&");
        // Code comments are turned off only around this request, and the finally block turns them
        // on again even if the assertion fails.
        TestJira.component(GlobalSettingsManager.class).setEnabledCodeComments(false);
        try {
            assertTrue(fileDiff, TestJira.get("/secure/" + fileDiff, "developer").body.contains("+changed\n  Developer commented: on-the-pull-request\n"));
        } finally {
            TestJira.component(GlobalSettingsManager.class).setEnabledCodeComments(true);
        }
        int commitComment = commentOnCommit("developer", "on-the-commit");
        // The notification mails must link TEST-1, the issue named in the repository's commit
        // messages, using the test host's port.
        String mails = TestJira.sentMails();
        assertTrue(mails, mails.contains("<a href=\"http://127.0.0.1:" + TestJira.host().port() + "/browse/TEST-1\">TEST-1</a>"));
        // A successful edit answers with an empty JSON object.
        assertEquals("{}", TestJira.call("PUT", "/rest/gitplugin/1.0/review/comments/" + commitComment, "developer", FORM, "text=edited-comment").body);
        String comments = TestJira.call("GET", "/rest/gitplugin/1.0/review/comments", "developer", null, null).body;
        assertTrue(comments, comments.contains("on-the-pull-request") && comments.contains("on-the-compare") && comments.contains("edited-comment"));
        String commit = TestJira.get("/secure/bbb.gp.gitviewer.Commit.jspa?repoId=" + repoId + "&commitId=" + feature, "developer").body;
        // (?s) lets .* span lines, and the repeated group allows any other indented comments on
        // the "+changed" line before the edited one.
        assertTrue(commit, commit.matches("(?s).*\\+changed\n(  [^\n]*\n)*  Developer commented: edited-comment\n.*"));
        assertEquals("{}", TestJira.call("DELETE", "/rest/gitplugin/1.0/review/comments/" + commitComment, "developer", null, null).body);
        // After the delete, the listing no longer carries the edited text.
        assertFalse(TestJira.call("GET", "/rest/gitplugin/1.0/review/comments", "developer", null, null).body.contains("edited-comment"));

        String tab = TestJira.call("GET", "/browse/" + issue + "?page=com.galdatix.jira.git:git-code-review-tabpanel", "developer", null, null).body;
        // A tab row lists pull request id, issue key, source branch and target branch.
        assertTrue(tab, tab.contains("<td>" + pullRequestId + "</td><td>" + issue + "</td><td>master</td><td>feature</td>"));

        assertEquals(200, TestJira.call("POST", "/rest/gitplugin/1.0/review/pull-requests/close", "developer", FORM, "pullRequestId=" + pullRequestId).status);
        tab = TestJira.get("/browse/" + issue + "?page=com.galdatix.jira.git:git-code-review-tabpanel", "developer").body;
        // Once closed, the row shows CLOSED with a form that posts to the open endpoint, the
        // status reports possibleToOpen, and reopening succeeds.
        assertTrue(tab, tab.contains("<td>CLOSED <form method=\"post\"") && tab.contains("/rest/gitplugin/1.0/review/pull-requests/open\">"));
        String status = TestJira.call("GET", "/rest/gitplugin/1.0/review/pull-requests/status?pullRequestId=" + pullRequestId, "developer", null, null).body;
        assertTrue(status, status.contains("\"possibleToOpen\":true"));
        assertEquals(200, TestJira.call("POST", "/rest/gitplugin/1.0/review/pull-requests/open", "developer", FORM, "pullRequestId=" + pullRequestId).status);
    }

    @Test
    public void onlyTheAuthorOrAnAdminEditsAComment() throws Exception {
        int comment = commentOnCommit("developer", "by-developer");
        // A user who is neither the author nor an admin gets an error body, not a status code, for
        // both edit and delete.
        assertEquals("{\"error\":\"Access denied\"}", TestJira.call("PUT", "/rest/gitplugin/1.0/review/comments/" + comment, "reviewer", FORM, "text=by-reviewer").body);
        assertEquals("{\"error\":\"Access denied\"}", TestJira.call("DELETE", "/rest/gitplugin/1.0/review/comments/" + comment, "reviewer", null, null).body);
        assertEquals("{}", TestJira.call("PUT", "/rest/gitplugin/1.0/review/comments/" + comment, "admin", FORM, "text=by-admin").body);
        String comments = TestJira.call("GET", "/rest/gitplugin/1.0/review/comments", "reviewer", null, null).body;
        // The reviewer sees the admin's text and not its own rejected edit.
        assertTrue(comments, comments.contains("by-admin") && !comments.contains("by-reviewer"));
    }

    @Test
    public void aPullRequestWhoseBaseBranchIsGoneIsClosedFromTheCompareView() throws Exception {
        int pullRequestId = pullRequestFrom("gone");
        try (Git git = Git.open(folder)) {
            // Force deletes the base branch, so the pull request now points at a ref that no
            // longer exists.
            git.branchDelete().setBranchNames("gone").setForce(true).call();
        }
        String compare = TestJira.get("/secure/bbb.gp.gitviewer.CompareDiffGit.jspa?pullRequestId=" + pullRequestId, "developer").body;
        // The compare view reports the missing branch and offers a close form already carrying
        // this pull request's id.
        assertTrue(compare, compare.contains("Branch gone does not exist. <form method=\"post\" action=\"/rest/gitplugin/1.0/review/pull-requests/close\">"
                + "<input type=\"hidden\" name=\"pullRequestId\" value=\"" + pullRequestId + "\"/>"));
        assertEquals(200, TestJira.call("POST", "/rest/gitplugin/1.0/review/pull-requests/close", "developer", FORM, "pullRequestId=" + pullRequestId).status);
        String status = TestJira.call("GET", "/rest/gitplugin/1.0/review/pull-requests/status?pullRequestId=" + pullRequestId, "developer", null, null).body;
        assertTrue(status, status.contains("\"possibleToOpen\":true"));
    }

    @Test
    public void aUserOfAnotherProjectNeitherListsTheCommentsNorClosesThePullRequestsOfThisRepository() throws Exception {
        // The comment and pull request belong to this repository, which is mapped only to TEST,
        // not to the project created next.
        commentOnCommit("developer", "not-for-outsiders");
        int pullRequestId = pullRequestFrom("outsiders");
        ((StubProjectManager) TestJira.component(ProjectManager.class)).addProject("OUTSIDE", "Another project", "admin");
        ((StubUserManager) TestJira.component(UserManager.class)).addUser("outsider", "Outsider", "outsider@example.com", "outsider");
        StubPermissionManager permissions = (StubPermissionManager) TestJira.component(PermissionManager.class);
        // The outsider gets browse and dev-tools rights only in OUTSIDE.
        permissions.grantUser("OUTSIDE", StubPermissionManager.BROWSE, "outsider");
        permissions.grantUser("OUTSIDE", StubPermissionManager.VIEW_DEV_TOOLS, "outsider");

        Response comments = TestJira.call("GET", "/rest/gitplugin/1.0/review/comments", "outsider", null, null);
        // Listing is allowed but filtered to repositories the user can see, while closing is
        // refused with 403.
        assertEquals(comments.toString(), 200, comments.status);
        assertFalse(comments.body, comments.body.contains("not-for-outsiders"));
        assertEquals(403, TestJira.call("POST", "/rest/gitplugin/1.0/review/pull-requests/close", "outsider", FORM, "pullRequestId=" + pullRequestId).status);
        // Checked as the developer, to show the outsider's refused close left the pull request
        // open.
        String status = TestJira.call("GET", "/rest/gitplugin/1.0/review/pull-requests/status?pullRequestId=" + pullRequestId, "developer", null, null).body;
        // an open pull request has no status to report
        assertFalse(status, status.contains("possibleToOpen"));
    }
}
