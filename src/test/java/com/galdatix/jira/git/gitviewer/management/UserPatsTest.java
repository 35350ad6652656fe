/*
 * Creates a mapped repository as admin, then has the developer save a personal access token for
 * it. The token is checked through the pat listing and UserPatsManager, the guest is refused, and
 * the token is deleted again. The REST listing and the manager must agree both after saving and
 * after deleting.
 */
package com.galdatix.jira.git.gitviewer.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;

import jirahost.TestJira;
import jirahost.TestJira.Response;

/** A user's personal access token for a repository is saved, listed and deleted. */
public class UserPatsTest {

    @Rule
    public final ExternalResource licence = TestJira.licence();

    @Test
    public void tokenIsSavedListedAndDeleted() throws Exception {
        Response created = TestJira.call("POST", "/rest/gitplugin/1.0/repository", "admin", "application/json", "{\"origin\":\""
                + TestJira.gitRepository("TEST-1 one").getAbsolutePath() + "\",\"displayName\":\"pat-" + System.nanoTime() + "\",\"projectMappingIds\":[10000]}");
        int id = new ObjectMapper().readTree(created.body).get("id").getIntValue();
        ApplicationUser developer = TestJira.component(UserManager.class).getUserByName("developer");

        assertEquals(200, TestJira.call("PUT", "/rest/gitplugin/1.0/repository/" + id + "/pat", "developer", "application/json", "{\"value\":\"token-1\"}").status);
        assertTrue(listed(id));
        // The token comes back exactly as stored, for that repository and that user.
        assertEquals("token-1", TestJira.component(UserPatsManager.class).getPat(id, developer));
        // The guest is refused with 403 on the same repository, whatever the value.
        assertEquals(403, TestJira.call("PUT", "/rest/gitplugin/1.0/repository/" + id + "/pat", "guest", "application/json", "{\"value\":\"x\"}").status);

        assertEquals(200, TestJira.call("DELETE", "/rest/gitplugin/1.0/repository/" + id + "/pat", "developer", null, null).status);
        assertFalse(listed(id));
        assertFalse(TestJira.component(UserPatsManager.class).hasPat(id, developer));
    }

    private static boolean listed(int id) throws Exception {
        // Looks for the id among the repoIds in the developer's token listing.
        for (JsonNode repoId : new ObjectMapper().readTree(TestJira.call("GET", "/rest/gitplugin/1.0/pat", "developer", null, null).body).get("repoIds")) {
            if (repoId.getIntValue() == id) {
                return true;
            }
        }
        return false;
    }
}
