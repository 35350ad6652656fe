/*
 * Checks which issue keys indexing finds in commit messages and in notes. It uses one repository
 * of four commits, plus a note on the newest commit, and reads back the messages linked to each
 * key.
 */
package com.galdatix.jira.git.revisions;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

import jirahost.TestJira;

/** Rules of issue-key matching in commit messages and notes, as indexing applies them. */
public class IssueKeyMatchingTest {

    @Rule
    public final ExternalResource licence = TestJira.licence();

    @Test
    public void keysLinkOnlyAsWholeWordsInAnyCase() throws Exception {
        File folder = TestJira.gitRepository("TEST-1 plain key", "lower case test-1 counts too", "XTEST-1, TEST-1a and TEST-10 are other keys",
                "no key in this message");
        try (Git git = Git.open(folder)) {
            // A log capped at one entry yields the newest commit, "no key in this message", and
            // its note names TEST-2.
            RevCommit last = git.log().setMaxCount(1).call().iterator().next();
            git.notesAdd().setObjectId(last).setMessage("noted for TEST-2").call();
        }
        int id = TestJira.addRepository("keys-" + System.nanoTime(), folder);

        // TEST-1 matches both as written and in lower case. The third message is not linked to it,
        // because XTEST-1 and TEST-1a are not whole words and TEST-10 is a different key.
        assertEquals(new TreeSet<>(Arrays.asList("TEST-1 plain key", "lower case test-1 counts too")), messages(id, "TEST-1"));
        assertEquals(Collections.singleton("XTEST-1, TEST-1a and TEST-10 are other keys"), messages(id, "TEST-10"));
        // Only the note links the keyless message to TEST-2.
        assertEquals(Collections.singleton("no key in this message"), messages(id, "TEST-2"));
    }

    /**
     * A TreeSet sorts and drops repeats, so the comparison does not depend on index order.
     */
    private static Set<String> messages(int repositoryId, String issueKey) throws Exception {
        Set<String> messages = new TreeSet<>();
        for (RevisionInfo info : TestJira.component(RevisionsIndexManager.class).getLogEntriesByIssues(Collections.singleton(issueKey))) {
            if (info.getRepositoryId() == repositoryId) {
                messages.add(info.getCommit().getFullMessage());
            }
        }
        return messages;
    }
}
