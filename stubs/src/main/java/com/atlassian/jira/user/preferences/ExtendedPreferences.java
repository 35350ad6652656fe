// Stand-in for Jira's ExtendedPreferences: a user's preferences.
package com.atlassian.jira.user.preferences;

public interface ExtendedPreferences {
    boolean getBoolean(String key);
}
