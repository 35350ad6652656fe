/*
 * Runs the repository wizard over REST. A bare clone of a one-commit repository serves as the
 * origin. The connection check must succeed for admin and be forbidden to developer. A multipart
 * clone request then starts a background clone, whose thread id is polled until the clone
 * finishes. The final progress must report success and the id of a new repository, which must then
 * appear in the repository list.
 */
package com.galdatix.jira.git.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.eclipse.jgit.api.Git;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

import jirahost.TestJira;
import jirahost.TestJira.Response;

/** Check the connection to an origin, clone it through the wizard and follow the clone's progress. */
public class ConnectRepositoryTest {

    @Rule
    public final ExternalResource licence = TestJira.licence();

    @Test
    public void checksAndClonesBareOrigin() throws Exception {
        File bare = Files.createTempDirectory("wizard-origin").toFile();
        // The wizard's origin is a bare repository, cloned from a fresh working repository through
        // its file URI.
        Git.cloneRepository().setURI(TestJira.gitRepository("TEST-1 first").toURI().toString()).setBare(true).setDirectory(bare).call().close();
        String origin = bare.getAbsolutePath();

        Response check = TestJira.call("GET", "/rest/gitplugin/1.0/wizard/check-connection?origin=" + origin, "admin", null, null);
        assertEquals(check.toString(), 200, check.status);
        assertTrue(check.body, new ObjectMapper().readTree(check.body).get("success").getBooleanValue());
        assertEquals(403, TestJira.call("GET", "/rest/gitplugin/1.0/wizard/check-connection?origin=" + origin, "developer", null, null).status);

        String boundary = "xxBOUNDARYxx";
        StringBuilder body = new StringBuilder();
        // Empty credentials are still sent, each as its own form-data part, so the clone resource
        // receives every field it reads.
        String[][] parts = {{"origin", origin}, {"username", ""}, {"password", ""}, {"passphrase", ""}};
        for (String[] part : parts) {
            body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(part[0])
                    .append("\"\r\n\r\n").append(part[1]).append("\r\n");
        }
        body.append("--").append(boundary).append("--\r\n");
        Response clone = TestJira.call("POST", "/rest/gitplugin/1.0/wizard/clone", "admin", "multipart/form-data; boundary=" + boundary, body.toString());
        assertEquals(clone.toString(), 200, clone.status);
        long threadId = new ObjectMapper().readTree(clone.body).get("threadId").getLongValue();

        JsonNode progress = null;
        // Polls every 100 ms for at most 300 rounds, about 30 seconds, stopping once finished is
        // true; path yields a missing node, so an absent field reads as false instead of throwing.
        for (int i = 0; i < 300 && (progress == null || !progress.path("finished").getBooleanValue()); i++) {
            Thread.sleep(100);
            Response status = TestJira.call("GET", "/rest/gitplugin/1.0/wizard/clone-progress?threadId=" + threadId, "admin", null, null);
            assertEquals(status.toString(), 200, status.status);
            progress = new ObjectMapper().readTree(status.body);
        }
        // A timeout is not checked on its own; it shows up here as a false or missing success in
        // the last progress read.
        assertTrue(progress.toString(), progress.path("success").getBooleanValue());
        int id = progress.get("id").getIntValue();
        Response repositories = TestJira.call("GET", "/rest/gitplugin/1.0/repository", "admin", null, null);
        // The list is searched as raw JSON text, so the match needs the id followed directly by a
        // comma, which keeps id 1 from matching 12.
        assertTrue(repositories.body, repositories.body.contains("\"id\":" + id + ","));
    }
}
