/*
 * Tests the maintenance-banner REST resource and a licence-aware web action against licences
 * placed directly in the stub licence manager. Each check swaps in a TestPluginLicense through
 * licence and then reads the banner's JSON fields. The After hook removes the default cookie
 * handler and returns to unlicensed, so neither a dismissal nor a licence carries into the next
 * test.
 */
package com.galdatix.jira.git;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.CookieHandler;
import java.net.CookieManager;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Test;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.StubPluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.TestPluginLicense;

import jirahost.TestJira;
import jirahost.TestJira.Response;

/** The maintenance banner (show, dismiss, its messages) and the licence-aware actions. */
public class MaintenanceBannerTest {

    @After
    public void clear() {
        // CookieHandler.setDefault is JVM-wide, so a cookie manager left in place would send one
        // test's cookies on every later HTTP call.
        CookieHandler.setDefault(null);
        TestJira.licensed(false);
    }

    /**
     * The cast holds only while the host wires in the stub manager. setLicenseForTest replaces the
     * licence that every later call sees.
     */
    private static void licence(TestPluginLicense licence) {
        ((StubPluginLicenseManager) TestJira.component(PluginLicenseManager.class)).setLicenseForTest(licence);
    }

    /**
     * Asserts a 200 answer and parses the body. Callers read show, licenseBannerMessage and
     * isLicenseExpired from it.
     */
    private static JsonNode banner(String user) throws Exception {
        Response response = TestJira.call("GET", "/rest/gitplugin/1.0/maintenance-banner", user, null, null);
        assertEquals(response.toString(), 200, response.status);
        return new ObjectMapper().readTree(response.body);
    }

    @Test
    public void bannerShowsToAdminsUntilDismissed() throws Exception {
        // The extra hour keeps the remaining time above five whole days while the calls run, so
        // the message reads 5 days, not 4.
        licence(new TestPluginLicense().setMaintenanceExpiryDate(DateTime.now().plusDays(5).plusHours(1)));
        // From here on, cookies set by one call are sent on the next, which the dismiss-then-read
        // sequence below depends on.
        CookieHandler.setDefault(new CookieManager());
        JsonNode shown = banner("admin");
        assertTrue(shown.toString(), shown.get("show").getBooleanValue());
        assertEquals("The maintenance period of the Git integration add-on expires in 5 days.", shown.get("licenseBannerMessage").getTextValue());
        // A developer gets show=false for the same licence that shows the banner to an admin.
        assertEquals(false, banner("developer").get("show").getBooleanValue());

        assertEquals(200, TestJira.call("POST", "/rest/gitplugin/1.0/maintenance-banner/dismiss", "admin", null, null).status);
        assertEquals(false, banner("admin").get("show").getBooleanValue());
    }

    @Test
    public void bannerMessageFollowsTheLicence() throws Exception {
        // An evaluation licence that ended two days ago sets isLicenseExpired and the expired
        // message.
        licence(new TestPluginLicense().setEvaluation(true).setExpiryDate(DateTime.now().minusDays(2)));
        JsonNode expired = banner("admin");
        assertTrue(expired.get("isLicenseExpired").getBooleanValue());
        assertEquals("The Git integration add-on licence has expired.", expired.get("licenseBannerMessage").getTextValue());

        // An expiry two hours ahead falls within the current day, giving the "expires today"
        // message.
        licence(new TestPluginLicense().setEvaluation(true).setExpiryDate(DateTime.now().plusHours(2)));
        assertEquals("The Git integration add-on licence expires today.", banner("admin").get("licenseBannerMessage").getTextValue());

        licence(new TestPluginLicense().setMaintenanceExpiryDate(DateTime.now().minusDays(1)));
        JsonNode maintenanceOver = banner("admin");
        assertTrue(maintenanceOver.get("show").getBooleanValue());
        assertEquals("The maintenance period of the Git integration add-on has expired.", maintenanceOver.get("licenseBannerMessage").getTextValue());

        // Licence and maintenance both 100 days away: nothing to warn about, so show is false.
        licence(new TestPluginLicense().setMaintenanceExpiryDate(DateTime.now().plusDays(100)).setExpiryDate(DateTime.now().plusDays(100)));
        assertEquals(false, banner("admin").get("show").getBooleanValue());
    }

    @Test
    public void licenceAwareActionRefusesWithoutValidLicence() throws Exception {
        // No licence is set at this point, since the After hook cleared it, so the action answers
        // with the no-licence text.
        Response none = TestJira.call("GET", "/secure/GPGlobalSettings.jspa", "admin", null, null);
        assertTrue(none.toString(), none.body.contains("The Git integration add-on has no licence."));

        licence(new TestPluginLicense().setError(LicenseError.EXPIRED));
        Response withError = TestJira.call("GET", "/secure/GPGlobalSettings.jspa", "admin", null, null);
        assertTrue(withError.toString(), withError.body.contains("The Git integration add-on licence has expired."));

        TestJira.licensed(true);
        Response licensed = TestJira.call("GET", "/secure/GPGlobalSettings.jspa", "admin", null, null);
        // With a valid licence the page is 200 and holds none of the add-on's licence messages.
        assertTrue(licensed.toString(), licensed.status == 200 && !licensed.body.contains("The Git integration add-on"));
    }
}
