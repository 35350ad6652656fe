/*
 * Enumerates the frontend UI settings that can be stored per user. Each setting has the string
 * name the frontend uses and an optional default value.
 */
package com.galdatix.jira.git.users.frontendsettings;

public enum FrontendKey {
    CONFIGURATION_REPO_LIST("configuration-repo-list"),
    GITVIEWER_PAGE_SELECTED_TAB("gitviewer-page-selected-tab"),
    GITVIEWER_PAGE_ALL_REPOS__ALL_REPOS_LIST("gitviewer-page-all-repos__all-repos-list"),
    GITVIEWER_PAGE_BROWSE__FILES_LIST("gitviewer-browse-page__files-list"),
    GITVIEWER_PAGE_COMPARE__ISSUES_LIST("gitviewer-page-compare__issues-list");

    private final String name;
    private final String defaultValue;

    /**
     * Every constant uses this constructor, so every default value is null.
     */
    FrontendKey(String name) {
        this(name, null);
    }

    FrontendKey(String name, String defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    String getName() {
        return this.name;
    }

    String getDefaultValue() {
        return this.defaultValue;
    }

    /**
     * Matches by the frontend name, not the constant name, with a linear scan. An unknown or null
     * name gives null.
     */
    static FrontendKey getKey(String frontendKeyName) {
        for (FrontendKey key : values()) {
            if (key.getName().equals(frontendKeyName)) {
                return key;
            }
        }
        return null;
    }
}
