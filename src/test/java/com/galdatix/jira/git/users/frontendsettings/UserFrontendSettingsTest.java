/*
 * Checks the user front-end settings REST resource as the developer user. A JSON value posted
 * under a known key is read back through the manager component and shown, escaped, on the
 * all-repositories page. An unknown key and an anonymous post are both refused and leave the
 * stored value unchanged.
 */
package com.galdatix.jira.git.users.frontendsettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;

import jirahost.TestJira;

/** A user's front-end settings are stored under a known key; unknown keys are refused. */
public class UserFrontendSettingsTest {

    private static final String REST = "/rest/gitplugin/1.0/user-frontend-settings/";

    @Rule
    public final ExternalResource licence = TestJira.licence();

    @Test
    public void settingsAreStoredForKnownKeysOnly() throws Exception {
        String settings = "{\"sort\":\"name-" + System.nanoTime() + "\"}";
        assertEquals(200, TestJira.call("POST", REST + "configuration-repo-list", "developer", "application/json", settings).status);
        ApplicationUser developer = TestJira.component(UserManager.class).getUserByName("developer");
        UserFrontendSettingsManager manager = TestJira.component(UserFrontendSettingsManager.class);
        assertEquals(settings, manager.getFrontendSettings(developer, "configuration-repo-list"));
        assertEquals(200, TestJira.call("POST", REST + "gitviewer-page-all-repos__all-repos-list", "developer", "application/json", settings).status);
        // The page prints the stored settings inside a pre element with HTML-escaped quotes, so
        // the expected text turns each quote into &quot;.
        assertTrue(TestJira.get("/secure/bbb.gp.gitviewer.AllRepositories.jspa", "developer").body.contains("<pre>" + settings.replace("\"", "&quot;") + "</pre>"));

        assertNotEquals(200, TestJira.call("POST", REST + "no-such-key", "developer", "application/json", "{}").status);
        // With a null user, call sends no Authorization header, so this is an anonymous post and
        // the resource must answer 401.
        assertEquals(401, TestJira.call("POST", REST + "configuration-repo-list", null, "application/json", "{}").status);
        // Reading the value again proves that neither refused post overwrote it.
        assertEquals(settings, manager.getFrontendSettings(developer, "configuration-repo-list"));
    }
}
