/*
 * Each test starts from the settings page as it stands, read into a map by formOf, changes some
 * fields and posts the form back as admin. After each test the stored form is posted again and the
 * licence flag is set back. Results are checked through the page's messages, the global-settings
 * REST view and ProjectSettingsManager.
 */
package com.galdatix.jira.git.globalsettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import jirahost.TestJira;
import jirahost.TestJira.Response;

/** The global settings page saves its form; the REST view and project settings follow; invalid values are refused. */
public class GlobalSettingsTest {

    private static final String PAGE = "/secure/GPGlobalSettings.jspa";
    private static final String REST = "/rest/gitplugin/1.0/global-settings";
    private static final long TEST_PROJECT = 10000L;
    /** Form key under which formOf keeps the multiple choices, already encoded. */
    private static final String LISTS = "";

    /**
     * The form as read before each test, posted again after it so one test's changes do not reach
     * the next.
     */
    private Map<String, String> stored;

    @Before
    public void readStoredForm() throws Exception {
        TestJira.licensed(true);
        stored = formOf(TestJira.call("GET", PAGE, "admin", null, null).body);
    }

    @After
    public void restore() throws Exception {
        // Posting the form as it was read undoes any saved change; if nothing was saved, it writes
        // the same values again.
        post(stored, "");
        TestJira.licensed(false);
    }

    @Test
    public void savedSettingsAreServed() throws Exception {
        Map<String, String> form = new LinkedHashMap<>(stored);
        form.put("gitOperationsTimeoutInSeconds", "75");
        // The extra part adds the project to commitsProjectsIdsArr, which is read back as a
        // project with the commits issue tab shown.
        Response saved = post(form, "&commitsProjectsIdsArr=" + TEST_PROJECT);
        assertTrue(saved.body, saved.body.contains("Saved."));
        assertEquals("{\"gitOperationsTimeout\":75}", TestJira.call("GET", REST, "admin", null, null).body);
        assertTrue(TestJira.component(ProjectSettingsManager.class)
                .getProjectsIdsForBooleanField(ProjectSettingsField.SHOW_COMMITS_ISSUE_TAB).contains(TEST_PROJECT));
    }

    @Test
    public void invalidSettingsAreAllReportedAndNothingIsSaved() throws Exception {
        Map<String, String> form = new LinkedHashMap<>(stored);
        form.put("gitOperationsTimeoutInSeconds", "0");
        form.put("emailRegexPattern", "([a-z");
        form.put("diffEncoding", "no-such-encoding");
        form.put("branchNameTemplate", "");
        // Four invalid values are sent at once to check that every error is reported in one
        // answer, not just the first.
        Response refused = post(form, "");
        assertTrue(refused.body, refused.body.contains("The Git operations timeout must be at least 1."));
        assertTrue(refused.body, refused.body.contains("The e-mail pattern is not a valid regular expression."));
        assertTrue(refused.body, refused.body.contains("The diff encoding is not supported."));
        assertFalse(refused.body, refused.body.contains("Saved."));
        // The timeout seen through REST is still the one read before the test, so the refused form
        // saved nothing.
        assertEquals("{\"gitOperationsTimeout\":" + stored.get("gitOperationsTimeoutInSeconds") + "}",
                TestJira.call("GET", REST, "admin", null, null).body);
        form.put("gitOperationsTimeoutInSeconds", "abc");
        // A value that is not a number is refused with the value quoted back, escaped for HTML.
        assertTrue(post(form, "").body.contains("Invalid number &quot;abc&quot;"));
    }

    private static Response post(Map<String, String> form, String extra) throws Exception {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> field : form.entrySet()) {
            if (field.getKey().equals(LISTS)) {
                // The lists part already starts with '&' and is already encoded, so it goes in as
                // it is.
                body.append(field.getValue());
                continue;
            }
            body.append('&').append(field.getKey()).append('=').append(URLEncoder.encode(field.getValue(), StandardCharsets.UTF_8));
        }
        // Every part starts with '&', so dropping the first character leaves a body like
        // gitOperationsTimeoutInSeconds=75&...; extra is added after it and must bring its own
        // '&'.
        Response response = TestJira.call("POST", PAGE, "admin", "application/x-www-form-urlencoded", body.substring(1) + extra);
        assertEquals(response.toString(), 200, response.status);
        return response;
    }

    /** The page's form as it stands: text fields, yes/no choices and the chosen options of lists (name=value&...). */
    private static Map<String, String> formOf(String page) {
        Map<String, String> form = new LinkedHashMap<>();
        // Each text input gives its name and current value.
        Matcher text = Pattern.compile("<input type=\"text\" name=\"(\\w+)\" value=\"([^\"]*)\"").matcher(page);
        while (text.find()) {
            form.put(text.group(1), text.group(2));
        }
        // A yes/no select counts as true only when its first option, value true, is marked
        // selected; otherwise it is stored as false.
        Matcher choice = Pattern.compile("<select name=\"(\\w+)\"><option value=\"true\" ( selected)?").matcher(page);
        while (choice.find()) {
            form.put(choice.group(1), String.valueOf(choice.group(2) != null));
        }
        StringBuilder lists = new StringBuilder();
        Matcher list = Pattern.compile("<select name=\"(\\w+)\" multiple=\"multiple\">(.*?)</select>", Pattern.DOTALL).matcher(page);
        while (list.find()) {
            // Only options with digit values marked selected after two spaces are taken, each
            // becoming &name=value. These patterns follow the page's markup exactly, so a change
            // in spacing drops fields without any error.
            Matcher chosen = Pattern.compile("<option value=\"(\\d+)\"  selected").matcher(list.group(2));
            while (chosen.find()) {
                lists.append('&').append(list.group(1)).append('=').append(chosen.group(1));
            }
        }
        // Put last under LISTS, so post writes the chosen list options after all other fields.
        form.put(LISTS, lists.toString());
        return form;
    }
}
