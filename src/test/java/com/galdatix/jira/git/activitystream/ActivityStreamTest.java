package com.galdatix.jira.git.activitystream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.api.Git;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.StubIssue;
import com.atlassian.jira.issue.StubIssueManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.StubJiraAuthenticationContext;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.streams.api.SimpleActivityRequest;
import com.atlassian.streams.api.StreamsEntry;
import com.atlassian.streams.api.StreamsFilterType;
import com.atlassian.streams.spi.StandardStreamsFilterOption;
import com.atlassian.streams.spi.StreamsFilterOptionProvider;

import jirahost.TestJira;

/** Job 21: the activity stream shows an issue's commit, as the Streams plugin asks for it. */
public class ActivityStreamTest {

    @Rule
    public final ExternalResource licence = TestJira.licence();

    @After
    public void clearLicence() {
        TestJira.licensed(false);
        ((StubJiraAuthenticationContext) TestJira.component(JiraAuthenticationContext.class)).setLoggedInUser(null);
    }

    @Test
    public void issueFilterGivesItsCommit() throws Exception {
        StubIssue issue = ((StubIssueManager) TestJira.component(IssueManager.class)).createIssue("TEST", "stream", "admin");
        java.io.File folder = TestJira.gitRepository(issue.getKey() + " streamed work", "no key here");
        TestJira.addRepository("stream-" + System.nanoTime(), folder);
        String hash;
        try (Git git = Git.open(folder)) {
            hash = git.log().call().iterator().next().getParent(0).name();
        }
        ((StubJiraAuthenticationContext) TestJira.component(JiraAuthenticationContext.class))
                .setLoggedInUser(TestJira.component(UserManager.class).getUserByName("developer"));

        SimpleActivityRequest request = new SimpleActivityRequest(10)
                .addStandardFilter(StandardStreamsFilterOption.ISSUE_KEY.getKey(), StreamsFilterType.Operator.IS, issue.getKey());
        List<StreamsEntry> entries = new ArrayList<>();
        TestJira.host().components().create(GitActivityStreamProvider.class).getActivityFeed(request).call().getEntries().forEach(entries::add);
        assertEquals(1, entries.size());
        assertEquals(hash, entries.get(0).getId().toString());
        String title = entries.get(0).renderTitleAsHtml().toString();
        assertTrue(title, title.contains("committed") && title.contains(issue.getKey()));

        StreamsFilterOptionProvider.ActivityOption option = TestJira.host().components().create(GitFilterOptionProvider.class).getActivities().iterator().next();
        assertEquals("Git commit", option.getDisplayName());
    }
}
