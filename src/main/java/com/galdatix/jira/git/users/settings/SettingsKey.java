/*
 * Names the per-user settings. Each constant holds the storage name and an optional default that
 * is returned when nothing is stored.
 */
package com.galdatix.jira.git.users.settings;

public enum SettingsKey {
    REPOSITORY_WACTH_MANAGER("gp-java-repository-watch-manager"),
    USER_PROFILE__SEND_COMMIT_EMAILS("gp-general-send-commit-emails", true),
    USER_RECEIVED_OLD_GIT_NOTIFICATION("gp-user-received-old-git-notification", false);

    private final String name;
    private final Object defaultValue;

    SettingsKey(String name) {
        // Without an explicit default the value is null, so lookups of REPOSITORY_WACTH_MANAGER
        // return null when it is unset.
        this(name, null);
    }

    SettingsKey(String name, Object defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    String getName() {
        return this.name;
    }

    Object getDefaultValue() {
        return this.defaultValue;
    }

    /**
     * Linear search by storage name. It returns null, not an exception, when no constant matches.
     */
    static SettingsKey getKey(String value) {
        for (SettingsKey key : values()) {
            if (key.getName().equals(value))
                return key;
        }
        return null;
    }
}
