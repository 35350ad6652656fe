package com.galdatix.jira.git.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

import jirahost.TestJira;
import jirahost.TestJira.Response;

/** A tracked folder is scanned with progress, added, and its repositories deployed and listed. */
public class TrackedFolderTest {

    @Rule
    public final ExternalResource licence = TestJira.licence();

    @Test
    public void trackedFolderFindsAndAddsItsRepositories() throws Exception {
        File folder = Files.createTempDirectory("tracked").toFile();
        // gitRepository makes a repository in its own temporary folder; moving it here gives it a
        // fixed name, which the scan reports as its displayName.
        Files.move(TestJira.gitRepository("TEST-1 first").toPath(), new File(folder, "alpha").toPath());
        Files.move(TestJira.gitRepository("TEST-2 second").toPath(), new File(folder, "beta").toPath());
        // An empty directory that is no repository; the counts of 2 below prove it is skipped.
        new File(folder, "not-a-repo").mkdir();
        String request = "{\"origin\":\"" + folder.getAbsolutePath() + "/*\",\"type\":\"FILESPACE\"}";

        Response scan = TestJira.call("POST", Vcs.TRACKED + "/scan", "admin", "application/json", request);
        String taskId = new ObjectMapper().readTree(scan.body).get("taskId").getTextValue();
        JsonNode status = null;
        // Sleeps before each poll, with at most 100 polls of 100 ms, and stops once the task
        // reports finished.
        for (int i = 0; i < 100 && (status == null || !status.path("finished").getBooleanValue()); i++) {
            Thread.sleep(100);
            status = new ObjectMapper().readTree(TestJira.call("GET", Vcs.TRACKED + "/scan/" + taskId, "admin", null, null).body);
        }
        assertEquals(status.toString(), 2, status.get("repositories").size());
        // The scan lists alpha before beta, so alpha is expected at index 0.
        assertEquals("alpha", status.get("repositories").get(0).get("displayName").getTextValue());

        // Added without a project mapping, since listing the repositories and the data count do
        // not need one.
        int id = Vcs.addIntegrationUnmapped(request);
        assertEquals(2, Vcs.repositories(id).size());
        String data = TestJira.call("GET", Vcs.TRACKED + "/data?trackedFolderId=" + id, "admin", null, null).body;
        assertTrue(data, data.contains("\"totalCount\":2"));
    }
}
