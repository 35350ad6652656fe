/*
 * Checks how the reindex webhook guards its secret. The save helper posts the admin form as admin
 * and insists on 200. The tests then call the hook anonymously with wrong, altered or disabled
 * secrets, and post invalid forms to show that the stored secret survives. Each test saves its own
 * fresh secret first, because the setting is shared by the whole host.
 */
package com.galdatix.jira.git.rest.webhook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

import jirahost.TestJira;
import jirahost.TestJira.Response;

/** Webhook secrets: a wrong secret or a disabled hook is refused, and the admin page keeps no blank secret nor one set by a non-admin. */
public class WebHookSecretTest {

    private static final String HOOK = "/rest/gitplugin/1.0/reindex/";

    @Rule
    public final ExternalResource licence = TestJira.licence();

    @Test
    public void wrongSecretOrDisabledHookIsRefused() throws Exception {
        String secret = "secret" + System.nanoTime();
        save("reindexWebHookEnabled=true&reindexWebHookSecret=" + secret);
        // A suffix, an unrelated path or the upper-cased secret all give 404, whatever the method,
        // so only the exact secret in its exact case is accepted.
        assertEquals(404, TestJira.call("GET", HOOK + secret + "x", null, null, null).status);
        assertEquals(404, TestJira.call("PUT", HOOK + "wrong", null, "application/json", "{}").status);
        assertEquals(404, TestJira.call("POST", HOOK + secret.toUpperCase(), null, "application/json", "{\"repository\":{}}").status);
        assertEquals(404, TestJira.call("POST", HOOK + "wrong", null, "application/x-www-form-urlencoded", "payload=%7B%7D").status);

        // Same secret but hook disabled: even the right secret now gets 404.
        save("reindexWebHookEnabled=false&reindexWebHookSecret=" + secret);
        assertEquals(404, TestJira.call("POST", HOOK + secret, null, "application/json", "{\"repository\":{}}").status);
    }

    @Test
    public void blankOrNonAdminSecretIsNotSaved() throws Exception {
        String secret = "kept" + System.nanoTime();
        save("reindexWebHookEnabled=true&reindexWebHookSecret=" + secret);
        // In form encoding "+" decodes to a single space, which the page rejects as a blank
        // secret.
        Response blank = TestJira.call("POST", "/secure/GPWebHooks.jspa", "admin", "application/x-www-form-urlencoded",
                "reindexWebHookEnabled=false&reindexWebHookSecret=+");
        assertTrue(blank.body, blank.body.contains("The secret is required."));
        // A non-admin post returns the rights message instead of saving.
        Response developer = TestJira.call("POST", "/secure/GPWebHooks.jspa", "developer", "application/x-www-form-urlencoded",
                "reindexWebHookEnabled=true&reindexWebHookSecret=mine");
        assertTrue(developer.body, developer.body.contains("You need administrator rights"));
        // The admin page still shows the secret saved at the start, proving that neither refused
        // post replaced it.
        Response page = TestJira.call("GET", "/secure/GPWebHooks!default.jspa", "admin", null, null);
        assertTrue(page.body, page.body.contains("reindex/" + secret));
    }

    private static void save(String form) throws Exception {
        Response saved = TestJira.call("POST", "/secure/GPWebHooks.jspa", "admin", "application/x-www-form-urlencoded", form);
        assertEquals(saved.toString(), 200, saved.status);
    }
}
