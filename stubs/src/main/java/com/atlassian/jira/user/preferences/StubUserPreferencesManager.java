// Stand-in for Jira's user preferences: boolean preferences read from the user's property set.
package com.atlassian.jira.user.preferences;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserPropertyManager;
import com.opensymphony.module.propertyset.PropertySet;

public class StubUserPreferencesManager implements UserPreferencesManager {
    private final UserPropertyManager userPropertyManager;

    public StubUserPreferencesManager(UserPropertyManager userPropertyManager) {
        this.userPropertyManager = userPropertyManager;
    }

    public ExtendedPreferences getPreferences(ApplicationUser user) {
        return getExtendedPreferences(user);
    }

    public ExtendedPreferences getExtendedPreferences(ApplicationUser user) {
        // Only the user's own property set is read, so a preference the user never set is false;
        // Jira instead falls back to the site-wide default.
        final PropertySet set = userPropertyManager.getPropertySet(user);
        // A preference never set is false, e.g. "user.notify.own.changes".
        return key -> set.exists(key) && set.getBoolean(key);
    }

    /** Sets one boolean preference of a user. */
    public void setBoolean(ApplicationUser user, String key, boolean value) {
        userPropertyManager.getPropertySet(user).setBoolean(key, value);
    }
}
