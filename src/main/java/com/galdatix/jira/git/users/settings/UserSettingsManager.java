/*
 * Reads, writes and removes per-user settings in the user's property set. Each key is stored under
 * the fixed prefix plus the SettingsKey name, so the stored name for
 * USER_PROFILE__SEND_COMMIT_EMAILS is "bbb.gp.userSettings.gp-general-send-commit-emails".
 */
package com.galdatix.jira.git.users.settings;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserPropertyManager;
import com.opensymphony.module.propertyset.PropertyImplementationException;
import com.opensymphony.module.propertyset.PropertySet;

public class UserSettingsManager {
    private final static String PREFIX = "bbb.gp.userSettings.";

    private final UserPropertyManager userPropertyManager;

	public UserSettingsManager(UserPropertyManager userPropertyManager) {
		this.userPropertyManager = userPropertyManager;
	}

    public Object getSettings(ApplicationUser user, SettingsKey key) {
        Object value = getPropertyValue(
                userPropertyManager.getPropertySet(user),
                getProperty(key.getName()));
        // A missing or null stored value falls back to the key's default, for example true for the
        // send-commit-emails setting.
        return (value != null) ? value : key.getDefaultValue();
    }

    public void setSettings(ApplicationUser user, SettingsKey key, Object settings) {
        // setAsActualType keeps the value's type so getAsActualType can give it back as the same
        // type.
        userPropertyManager.getPropertySet(user).setAsActualType(getProperty(key.getName()), settings);
    }

    public void removeSettings(ApplicationUser user, SettingsKey key) {
        userPropertyManager.getPropertySet(user).remove(getProperty(key.getName()));
	}

    private String getProperty(String frontendKey) {
        return PREFIX + frontendKey;
    }

    private Object getPropertyValue(PropertySet propertySet, String property) {
        try {
            return propertySet.getAsActualType(property);
        } catch (PropertyImplementationException e) {
            return propertySet.getObject(property);
        }
    }
}
