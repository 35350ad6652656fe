/*
 * Checks that a repository given an origin and a root folder is cloned from that origin and
 * indexed. It also checks that a commit pushed to the origin later is fetched and linked after a
 * reindex started from the admin page. The test makes a working repository and a bare clone of it,
 * and the bare clone is the origin the plugin clones from. A new commit in the working repository
 * is then pushed to the bare one, the reindex is started by a form post, and the index is polled
 * until the commit appears.
 */
package com.galdatix.jira.git.revisions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;
import org.eclipse.jgit.api.Git;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

import jirahost.TestJira;
import jirahost.TestJira.Response;

/** A repository cloned from its origin is indexed; a new commit in the origin shows up after a reindex started from the admin page. */
public class FetchAndIndexTest {

    @Rule
    public final ExternalResource licence = TestJira.licence();

    @Test
    public void newOriginCommitIsLinkedAfterReindex() throws Exception {
        File work = TestJira.gitRepository("TEST-1 first");
        // A bare copy can take a push, which lets the working repository update the origin later.
        File bare = Files.createTempDirectory("index-origin").toFile();
        Git.cloneRepository().setURI(work.toURI().toString()).setBare(true).setDirectory(bare).call().close();
        // The root is a "clone" folder that does not exist yet, inside a fresh temporary
        // directory.
        File root = new File(Files.createTempDirectory("index-root").toFile(), "clone");
        Response created = TestJira.call("POST", "/rest/gitplugin/1.0/repository", "admin", "application/json",
                "{\"origin\":\"" + bare + "\",\"root\":\"" + root + "\",\"displayName\":\"fetch-" + System.nanoTime()
                        + "\",\"enableFetches\":true,\"revisionIndexing\":true}");
        assertEquals(created.toString(), 200, created.status);
        int id = new ObjectMapper().readTree(created.body).get("id").getIntValue();
        // The first index runs directly; afterwards exactly one commit of this repository links
        // TEST-1.
        TestJira.reindex(id);
        assertEquals(1, messages(id, "TEST-1").size());

        try (Git git = Git.open(work)) {
            Files.writeString(new File(work, "second.txt").toPath(), "second\n");
            git.add().addFilepattern(".").call();
            git.commit().setMessage("TEST-2 second").setAuthor("Developer", "developer@example.com").call();
            // Pushes master to the bare origin by file URI; the plugin's own clone can only see
            // the commit by fetching.
            git.push().setRemote(bare.toURI().toString()).add("master").call();
        }
        Response started = TestJira.call("POST", "/secure/StartReindexGitRepositories.jspa", "admin",
                "application/x-www-form-urlencoded", "repoId=" + id);
        // The start action answers with a 302 redirect to the progress page, so the test polls up
        // to 300 times, 100 ms apart, for the new commit.
        assertEquals(started.toString(), 302, started.status);
        assertTrue(started.location, started.location.contains("ReindexGitRepositories!progress.jspa"));
        for (int i = 0; i < 300 && messages(id, "TEST-2").isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals(Collections.singletonList("TEST-2 second"), messages(id, "TEST-2"));
        // The progress page must still render once the reindex is over.
        Response progress = TestJira.call("GET", "/secure/ReindexGitRepositories!progress.jspa", "admin", null, null);
        assertEquals(progress.toString(), 200, progress.status);
    }

    /**
     * Collects the full messages of index entries for one key, keeping only this repository's,
     * because other tests link the same keys.
     */
    private static List<String> messages(int repositoryId, String issueKey) throws Exception {
        List<String> messages = new ArrayList<>();
        for (RevisionInfo info : TestJira.component(RevisionsIndexManager.class).getLogEntriesByIssues(Collections.singleton(issueKey))) {
            if (info.getRepositoryId() == repositoryId) {
                messages.add(info.getCommit().getFullMessage());
            }
        }
        return messages;
    }
}
