// Stand-in for Jira's UserPreferencesManager: gives a user's preferences.
package com.atlassian.jira.user.preferences;

import com.atlassian.jira.user.ApplicationUser;

public interface UserPreferencesManager {
    ExtendedPreferences getPreferences(ApplicationUser user);

    ExtendedPreferences getExtendedPreferences(ApplicationUser user);
}
