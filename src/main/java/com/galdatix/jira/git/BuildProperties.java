/*
 * Gives the add-on's fixed names both as static constants and through instance getters, so code
 * can use them statically or through an injected BuildProperties object.
 */
package com.galdatix.jira.git;

/**
 * Names fixed at build time: the add-on's plugin key, the complete keys of its web resources
 * (plugin key + ":" + module key, as the descriptor declares them) and the name of its folder in
 * the Jira data directory.
 */
public class BuildProperties {

    public static final String PLUGIN_KEY = "com.galdatix.jira.git";

    /**
     * Folder under the Jira data directory holding the add-on's files (indexes, caches, web link
     * formats).
     */
    public static final String PLUGIN_FOLDER_NAME = "git-plugin";

    /**
     * Holds no state, so every instance returns the same constant values.
     */
    public BuildProperties() {
    }

    public String getPluginKey() {
        return PLUGIN_KEY;
    }

    /**
     * The complete key of one of the add-on's modules, e.g. "block-activity-stream" gives
     * "com.galdatix.jira.git:block-activity-stream".
     */
    public String getPluginResourceKey(String resourceKey) {
        // Only joins strings, so an empty resourceKey gives the plugin key followed by a bare ":".
        return PLUGIN_KEY + ":" + resourceKey;
    }

    public String getPluginFolderName() {
        return PLUGIN_FOLDER_NAME;
    }
}
