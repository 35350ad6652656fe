// Stand-in for Jira's JiraKeyUtils: finds issue keys (PROJ-123) in text and links them.
package com.atlassian.jira.util;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An issue key is an upper-case project key (a letter, then letters, digits or '_'), a dash and a
 * number, standing as a word of its own. Matching is case-sensitive.
 */
public class JiraKeyUtils {

    /**
     * The pattern is fixed here, whereas Jira builds it from its configurable project key pattern,
     * so a site with a different key pattern will match differently.
     */
    private static final Pattern ISSUE_KEY = Pattern.compile("(?<![A-Za-z0-9_-])([A-Z][A-Z0-9_]+)-(\\d+)(?![A-Za-z0-9_])");

    public static List<String> getIssueKeysFromString(String text) {
        List<String> keys = new ArrayList<String>();
        if (text == null) {
            return keys;
        }
        Matcher m = ISSUE_KEY.matcher(text);
        while (m.find()) {
            keys.add(m.group());
        }
        return keys;
    }

    public static boolean isKeyInString(String text) {
        return text != null && ISSUE_KEY.matcher(text).find();
    }

    public static boolean validIssueKey(String key) {
        return key != null && ISSUE_KEY.matcher(key).matches();
    }

    /** "ABC-12" gives "ABC"; a text with no dash gives null. */
    public static String getProjectKeyFromIssueKey(String issueKey) {
        if (issueKey == null) {
            return null;
        }
        int dash = issueKey.lastIndexOf('-');
        return dash < 0 ? null : issueKey.substring(0, dash);
    }

    /**
     * Wraps each issue key of the (already HTML) text in a link to the issue's page:
     * {@code <a href="BASE/browse/KEY" title="KEY">KEY</a>}.
     */
    public static String linkBugKeys(String html) {
        if (html == null) {
            return null;
        }
        String base = "";
        try {
            ApplicationProperties properties = ComponentAccessor.getApplicationProperties();
            if (properties != null && properties.getBaseUrl() != null) {
                base = properties.getBaseUrl();
            }
        } catch (RuntimeException e) {
            // no host lookup installed: links stay relative
        }
        Matcher m = ISSUE_KEY.matcher(html);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String key = m.group();
            m.appendReplacement(out, Matcher.quoteReplacement(
                    "<a href=\"" + base + "/browse/" + key + "\" title=\"" + key + "\">" + key + "</a>"));
        }
        m.appendTail(out);
        return out.toString();
    }
}
