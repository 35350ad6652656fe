/*
 * Matches Jira-style issue keys with one compiled regular expression shared by both methods.
 */
package com.alnodex.common.util;

import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

/**
 * Finds Jira issue keys such as "ABC-12" or "A1_B-7" in free text: a project key of an uppercase
 * letter followed by uppercase letters, digits or underscores, a dash and a number. A key must
 * stand on its own, so "XABC-12" inside a word, "abc-12" or "ABC-12x" are not keys.
 */
public class JiraKeyFinder {

    /**
     * The project part needs at least two characters, so "A-1" is not found; the lookbehind also
     * refuses a dash before the key, so "X-ABC-12" yields nothing.
     */
    private static final Pattern KEY_PATTERN =
        Pattern.compile("(?<![A-Za-z0-9_\\-])([A-Z][A-Z0-9_]+-[0-9]+)(?![A-Za-z0-9_])");

    /**
     * Adds every key found in text to destination, in order of appearance. A null or empty text
     * adds nothing.
     */
    public void findJiraKeys(Collection<String> destination, @Nullable String text) {
        if (text == null || text.isEmpty()) {
            return;
        }
        final Matcher matcher = KEY_PATTERN.matcher(text);
        while (matcher.find()) {
            // Group 1 is the key alone; a repeated key is added each time it occurs, and a Set
            // destination keeps one copy.
            destination.add(matcher.group(1));
        }
    }

    public boolean containsJiraKey(@Nullable String text) {
        return text != null && KEY_PATTERN.matcher(text).find();
    }
}
