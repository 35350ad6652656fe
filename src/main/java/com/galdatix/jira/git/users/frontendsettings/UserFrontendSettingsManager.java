/*
 * Keeps per-user frontend settings as strings in the user's Jira property set. The overloads that
 * take a name resolve it to a FrontendKey first. An unknown name makes get return null and makes
 * set throw KeyDoesNotExistException. The FrontendKey overloads do the property reads and writes.
 */
package com.galdatix.jira.git.users.frontendsettings;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserPropertyManager;
import com.atlassian.jira.user.util.UserManager;
import com.opensymphony.module.propertyset.PropertySet;

import org.apache.log4j.Logger;

public class UserFrontendSettingsManager {
    private static Logger log = Logger.getLogger(UserFrontendSettingsManager.class);

    /**
     * Namespaces the entries in the shared user property set. For example,
     * GITVIEWER_PAGE_SELECTED_TAB is stored as "UserFrontendSettings.gitviewer-page-selected-tab".
     */
    private static final String PREFIX = "UserFrontendSettings.";

    private final UserPropertyManager userPropertyManager;
    @SuppressWarnings("unused")
    private final UserManager userManager;

    public UserFrontendSettingsManager(UserPropertyManager userPropertyManager, UserManager userManager) {
        this.userPropertyManager = userPropertyManager;
        this.userManager = userManager;
    }

    public String getFrontendSettings(ApplicationUser user, String frontendKeyName) {
        final FrontendKey key = FrontendKey.getKey(frontendKeyName);
        return key == null ? null : getFrontendSettings(user, key);
    }
    public String getFrontendSettings(ApplicationUser user, FrontendKey frontendKey) {
        final PropertySet propertySet = userPropertyManager.getPropertySet(user);
        final String value = propertySet.getString(getProperty(frontendKey.getName()));
        // An unset property falls back to the key's default, which is null for every current key.
        return value == null ? frontendKey.getDefaultValue() : value;
    }

    /**
     * Unlike the getter, an unknown key is an error here rather than a silent null.
     */
    public void setFrontendSettings(ApplicationUser user, String frontendKey, String frontendSettings) throws KeyDoesNotExistException {
        final FrontendKey key = FrontendKey.getKey(frontendKey);
        if (key == null) {
            throw new KeyDoesNotExistException("frontendKey doesn't exist");
        }
        setFrontendSettings(user, key, frontendSettings);
    }
    public void setFrontendSettings(ApplicationUser user, FrontendKey frontendKey, String frontendSettings) {
        final PropertySet propertySet = userPropertyManager.getPropertySet(user);
        // The value is stored as given and overwrites any earlier setting for that key and user.
        propertySet.setString(getProperty(frontendKey.getName()), frontendSettings);
    }

    private String getProperty(String frontendKey) {
        return PREFIX + frontendKey;
    }
}
