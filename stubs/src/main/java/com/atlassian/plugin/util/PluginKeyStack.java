// Stand-in for com.atlassian.plugin.util.PluginKeyStack: the key of the add-on whose code runs now (called by ActiveObjects).
package com.atlassian.plugin.util;

public final class PluginKeyStack {
    private static volatile String pluginKey;

    private PluginKeyStack() {
    }

    /** Host side: the key of the one hosted add-on. */
    public static void setPluginKey(String key) {
        pluginKey = key;
    }

    /**
     * One key shared by every thread, unlike the library's per-thread stack of keys.
     */
    public static String getFirstPluginKey() {
        return pluginKey;
    }
}
