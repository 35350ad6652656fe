/*
 * Checks that the REST licence filter switches the add-on's REST API off and on with the licence
 * state, using the global-settings resource as the probe.
 */
package com.galdatix.jira.git;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import jirahost.TestJira;
import jirahost.TestJira.Response;

/** The REST licence filter. */
public class LicenceTest {

    /**
     * Returns to unlicensed after each test so the licence state never leaks into later tests on
     * the shared host.
     */
    @After
    public void clearLicence() {
        TestJira.licensed(false);
    }

    @Test
    public void restIsTurnedOffWithoutLicence() throws Exception {
        TestJira.licensed(false);
        Response response = TestJira.call("GET", "/rest/gitplugin/1.0/global-settings", "admin", null, null);
        // Without a licence the answer is 404 with a fixed plain-text message, not an auth error.
        assertEquals(404, response.status);
        assertEquals("Git integration add-on REST API is turned off. The Git integration add-on has no licence.", response.body);
    }

    @Test
    public void restAnswersWithLicence() throws Exception {
        TestJira.licensed(true);
        Response response = TestJira.call("GET", "/rest/gitplugin/1.0/global-settings", "admin", null, null);
        assertEquals(response.toString(), 200, response.status);
        assertTrue(response.body, response.body.startsWith("{"));
    }
}
