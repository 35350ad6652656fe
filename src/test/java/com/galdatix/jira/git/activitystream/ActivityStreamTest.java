/*
 * Creates an issue and a repository with two commits, only the first of which mentions the issue
 * key, then asks the streams servlet for the issue's activity. Exactly one entry must come back,
 * for the keyed commit, with the message HTML-escaped and its newlines turned into br tags.
 * Filtering on another activity type must return no entries.
 */
package com.galdatix.jira.git.activitystream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.eclipse.jgit.api.Git;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.StubIssue;
import com.atlassian.jira.issue.StubIssueManager;

import jirahost.TestJira;

/** The activity stream shows an issue's commit, as the Streams plugin asks for it. */
public class ActivityStreamTest {

    @Rule
    public final ExternalResource licence = TestJira.licence();

    @Test
    public void issueFilterGivesItsCommit() throws Exception {
        StubIssue issue = ((StubIssueManager) TestJira.component(IssueManager.class)).createIssue("TEST", "stream", "admin");
        // The keyed commit comes first and the unkeyed one becomes HEAD, so the keyed one is
        // HEAD's parent.
        java.io.File folder = TestJira.gitRepository(issue.getKey() + " streamed \"work\"\n\nsecond line", "no key here");
        TestJira.addRepository("stream-" + System.nanoTime(), folder);
        String hash;
        try (Git git = Git.open(folder)) {
            // The log starts at HEAD, and parent 0 of HEAD is the keyed commit.
            hash = git.log().call().iterator().next().getParent(0).name();
        }
        String stream = TestJira.call("GET", "/plugins/servlet/streams?issueKey=" + issue.getKey(), "developer", null, null).body;
        // The limit of -1 keeps empty trailing pieces, so the count is pieces minus one; one entry
        // gives 2 pieces, hence 1.
        assertEquals(stream, 1, stream.split("class=\"entry\"", -1).length - 1);
        String entry = stream.substring(stream.indexOf("<div class=\"entry\" id=\"" + hash + "\">"));
        String title = entry.substring(0, entry.indexOf("</div>"));
        assertTrue(title, title.contains("committed") && title.contains(issue.getKey()));
        // Quotes come out as &quot;, and each newline becomes a br followed by the newline, so the
        // blank line gives two.
        assertTrue(entry, entry.contains(" streamed &quot;work&quot;<br>\n<br>\nsecond line</p>"));

        assertTrue(stream, stream.contains("<div class=\"activity\" id=\"commit:post\">Git commit</div>"));
        String filtered = TestJira.call("GET", "/plugins/servlet/streams?issueKey=" + issue.getKey() + "&activity=issue:post", "developer", null, null).body;
        // Asking only for issue:post activity excludes the commit:post entries, so nothing is
        // listed.
        assertFalse(filtered, filtered.contains("class=\"entry\""));
    }
}
