/*
 * Drives a repository's lifecycle through the admin REST endpoint and the admin page on the test
 * Jira host. Each test registers its own repository under a nanoTime-suffixed name and changes it
 * with PUT requests. It then reads the result back through listed, which scans the full repository
 * list for that id.
 */
package com.galdatix.jira.git.rest.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

import jirahost.TestJira;
import jirahost.TestJira.Response;

/** List, update, disable, main branch, wizard settings, error log and delete of a repository, and its admin page. */
public class ManageRepositoriesTest {

    private static final String REST = "/rest/gitplugin/1.0/repository";

    /**
     * ExternalResource rule from TestJira whose before and after steps run around every test.
     */
    @Rule
    public final ExternalResource licence = TestJira.licence();

    @Test
    public void managesRepositoryFromCreateToDelete() throws Exception {
        // The nanoTime suffix keeps the name unique among repositories already on the shared host.
        int id = TestJira.addRepository("manage-" + System.nanoTime(), TestJira.gitRepository("TEST-1 first"));

        Response updated = TestJira.call("PUT", REST, "admin", "application/json", "{\"id\":" + id + ",\"displayName\":\"renamed-" + id + "\"}");
        assertEquals(updated.toString(), 200, updated.status);
        // Disable and main branch take their values as query parameters; the body is an empty JSON
        // object.
        assertEquals(200, TestJira.call("PUT", REST + "/" + id + "/disable?disable=true", "admin", "application/json", "{}").status);
        assertEquals(200, TestJira.call("PUT", REST + "/" + id + "/mainBranch?name=develop", "admin", "application/json", "{}").status);
        // An empty project list with global set is expected to read back as global with smart
        // commits off.
        Response settings = TestJira.call("PUT", REST + "/" + id + "/wizard_settings", "admin", "application/json",
                "{\"projectsIds\":[],\"global\":true,\"smartCommitsEnabled\":false}");
        assertEquals(settings.toString(), 200, settings.status);

        JsonNode listed = listed(id);
        assertEquals("renamed-" + id, listed.get("displayName").getTextValue());
        assertTrue(listed.toString(), listed.get("disabled").getBooleanValue());
        assertEquals("develop", listed.get("mainBranch").getTextValue());
        assertTrue(listed.toString(), listed.get("global").getBooleanValue() && !listed.get("smartCommitsEnabled").getBooleanValue());
        // The error log endpoint answers with plain text rather than JSON.
        assertEquals("No errors detected", TestJira.call("GET", REST + "/" + id + "/log", "admin", null, null).body);

        Response page = TestJira.call("GET", "/secure/ViewGitRepositories.jspa", "admin", null, null);
        assertEquals(page.toString(), 200, page.status);
        assertTrue(page.body, page.body.contains("\"displayName\":\"renamed-" + id + "\""));
        // A non-admin user is refused with 403 for both the admin page and the update.
        assertEquals(403, TestJira.call("GET", "/secure/ViewGitRepositories.jspa", "developer", null, null).status);
        assertEquals(403, TestJira.call("PUT", REST, "developer", "application/json", "{\"id\":" + id + "}").status);

        // Deletes the repository record without its files; afterwards listed finds no entry with
        // this id.
        assertEquals(200, TestJira.call("DELETE", REST + "?id=" + id + "&deleteFiles=false", "admin", null, null).status);
        assertEquals(null, listed(id));
    }

    @Test
    public void anUpdateWithAnInvalidOriginChangesNothing() throws Exception {
        int id = TestJira.addRepository("invalid-origin-" + System.nanoTime(), TestJira.gitRepository("TEST-1 first"));

        // The malformed percent escape in origin makes the whole update fail with 400, so the
        // global flag sent with it must not be applied either.
        Response updated = TestJira.call("PUT", REST, "admin", "application/json", "{\"id\":" + id + ",\"origin\":\"https://host/%zz\",\"global\":true}");
        assertEquals(updated.toString(), 400, updated.status);
        assertFalse(listed(id).toString(), listed(id).get("global").getBooleanValue());
    }

    /**
     * Returns the listed repository with this id, or null when the list has none, which the delete
     * check relies on.
     */
    private static JsonNode listed(int id) throws Exception {
        Response list = TestJira.call("GET", REST, "admin", null, null);
        assertEquals(list.toString(), 200, list.status);
        for (JsonNode repository : new ObjectMapper().readTree(list.body).get("repositories")) {
            if (repository.get("id").getIntValue() == id) {
                return repository;
            }
        }
        return null;
    }
}
