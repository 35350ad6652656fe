/*
 * Checks the reindex webhook end to end. The admin page first enables the hook with a fresh
 * secret, and then a repository is registered. In each round a commit is added to the working
 * folder, and a payload naming the repository by clone URL is posted, with no user, to the
 * secret's URL. The revision index is then polled until the new commit is linked to TEST-2. The
 * payload goes once as JSON and once as a form field named payload, so both content types must
 * lead to the same reindex.
 */
package com.galdatix.jira.git.rest.webhook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jgit.api.Git;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

import com.galdatix.jira.git.revisions.RevisionInfo;
import com.galdatix.jira.git.revisions.RevisionsIndexManager;

import jirahost.TestJira;
import jirahost.TestJira.Response;

/** A webhook set on the admin page reindexes the repository a JSON or form payload names. */
public class WebHookReindexTest {

    @Rule
    public final ExternalResource licence = TestJira.licence();

    @Test
    public void payloadReindexesNamedRepository() throws Exception {
        // A new secret each run means no hook URL from an earlier run can match.
        String secret = "hook" + System.nanoTime();
        Response saved = TestJira.call("POST", "/secure/GPWebHooks.jspa", "admin", "application/x-www-form-urlencoded",
                "reindexWebHookEnabled=true&reindexWebHookSecret=" + secret);
        assertEquals(saved.toString(), 200, saved.status);
        // The saved page shows the hook URL built from the secret.
        assertTrue(saved.body, saved.body.contains("rest/gitplugin/1.0/reindex/" + secret));

        File folder = TestJira.gitRepository("TEST-1 first");
        int id = TestJira.addRepository("hook-" + System.nanoTime(), folder);
        // The clone URL is the folder path plus ".git", and the hook has to resolve it to the
        // repository registered just below.
        String repository = "{\"repository\":{\"clone_url\":\"" + folder + ".git\"}}";

        commit(folder, "TEST-2 by json hook");
        // No user is sent: the secret in the path is all that admits the call.
        Response json = TestJira.call("POST", "/rest/gitplugin/1.0/reindex/" + secret, null, "application/json", repository);
        assertEquals(json.toString(), 200, json.status);
        awaitLinked(id, "TEST-2 by json hook");

        commit(folder, "TEST-2 by form hook");
        // The same JSON, URL-encoded in UTF-8, sent as the payload field of a form.
        Response form = TestJira.call("POST", "/rest/gitplugin/1.0/reindex/" + secret, null, "application/x-www-form-urlencoded",
                "payload=" + URLEncoder.encode(repository, StandardCharsets.UTF_8));
        assertEquals(form.toString(), 200, form.status);
        awaitLinked(id, "TEST-2 by form hook");
    }

    /**
     * Always rewrites hook.txt with the message, so every call changes the file and the commit is
     * never empty.
     */
    private static void commit(File folder, String message) throws Exception {
        try (Git git = Git.open(folder)) {
            Files.writeString(new File(folder, "hook.txt").toPath(), message);
            git.add().addFilepattern(".").call();
            git.commit().setMessage(message).setAuthor("Developer", "developer@example.com").call();
        }
    }

    /**
     * The reindex runs after the hook has answered, so this polls every 100 ms for up to 300
     * rounds, about 30 seconds. Each round rebuilds the list, keeping only this repository's
     * commits, because other tests also link commits to TEST-2.
     */
    private static void awaitLinked(int repositoryId, String message) throws Exception {
        List<String> messages = new ArrayList<>();
        for (int i = 0; i < 300 && !messages.contains(message); i++) {
            Thread.sleep(100);
            messages.clear();
            for (RevisionInfo info : TestJira.component(RevisionsIndexManager.class).getLogEntriesByIssues(Collections.singleton("TEST-2"))) {
                if (info.getRepositoryId() == repositoryId) {
                    messages.add(info.getCommit().getFullMessage());
                }
            }
        }
        assertTrue(messages.toString(), messages.contains(message));
    }
}
