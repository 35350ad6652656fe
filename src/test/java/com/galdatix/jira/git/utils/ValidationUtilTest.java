/*
 * Checks repository settings validation both through the repository REST resource and by calling
 * ValidationUtil directly. Each invalid create posts a fresh display name plus one bad field, and
 * must get a 400 whose body names the bad value and holds no unfilled {0} placeholder. A valid
 * repository is then added, and an update that makes it non-global with no project mapping must be
 * refused. Finally, validateOrigin is given an unknown scheme, a missing path, a plain folder and
 * a real repository, and only the repository passes.
 */
package com.galdatix.jira.git.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

import com.galdatix.jira.git.revisions.ReindexProgressMonitor;

import jirahost.TestJira;
import jirahost.TestJira.Response;

/** Settings validation: invalid roots, repository keys, tag filters, project mappings and origins are refused. */
public class ValidationUtilTest {

    private static final String REST = "/rest/gitplugin/1.0/repository";

    @Rule
    public final ExternalResource licence = TestJira.licence();

    @Test
    public void invalidRepositorySettingsAreRefused() throws Exception {
        String origin = TestJira.gitRepository("TEST-1 first").getAbsolutePath();
        assertRefused(create("\"origin\":\"" + origin + "\",\"root\":\"  \""), "You must give the root");
        assertRefused(create("\"origin\":\"" + origin + "\",\"root\":\"" + origin + "/missing\",\"enableFetches\":false"), "missing");
        assertRefused(create("\"origin\":\"" + origin + "\",\"repositoryKey\":\"bad/key\""), "bad/key");
        assertRefused(create("\"origin\":\"" + origin + "\",\"tagsFilter\":\"release-[\""), "release-[");
        assertRefused(create("\"origin\":\"" + origin + "\",\"projectMappingIds\":[987654]"), "987654");

        int id = TestJira.addRepository("valid-" + System.nanoTime(), new File(origin));
        Response unmapped = TestJira.call("PUT", REST, "admin", "application/json",
                "{\"id\":" + id + ",\"gitViewerEnabled\":true,\"global\":false,\"projectMappingIds\":[]}");
        assertRefused(unmapped, "not mapped to any project");
    }

    @Test
    public void originMustBeKnownSchemeOrLocalRepository() throws Exception {
        ValidationUtil validation = TestJira.component(ValidationUtil.class);
        File plainFolder = Files.createTempDirectory("not-a-repo").toFile();
        assertFalse(validation.validateOrigin("foo://example.com/repo.git", null, new ReindexProgressMonitor()));
        assertFalse(validation.validateOrigin(plainFolder + "/missing", null, new ReindexProgressMonitor()));
        assertFalse(validation.validateOrigin(plainFolder.getAbsolutePath(), null, new ReindexProgressMonitor()));
        assertTrue(validation.validateOrigin(TestJira.gitRepository("TEST-1 first").getAbsolutePath(), null, new ReindexProgressMonitor()));
    }

    /**
     * Builds a create request by splicing raw JSON fields after a unique display name; nothing is
     * escaped, so field values must not hold quotes or backslashes.
     */
    private static Response create(String fields) throws Exception {
        return TestJira.call("POST", REST, "admin", "application/json", "{\"displayName\":\"invalid-" + System.nanoTime() + "\"," + fields + "}");
    }

    private static void assertRefused(Response response, String text) {
        // A literal {0} in the body would mean a message template was sent without its argument
        // filled in, so this is checked before the status and text.
        assertFalse(response.body, response.body.contains("{0}"));
        assertEquals(response.toString(), 400, response.status);
        assertTrue(response.body, response.body.contains(text));
    }
}
