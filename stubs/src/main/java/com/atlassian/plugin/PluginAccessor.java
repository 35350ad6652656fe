// Stand-in for com.atlassian.plugin.PluginAccessor: looks up installed add-ons by key.
package com.atlassian.plugin;

public interface PluginAccessor {
    Plugin getPlugin(String key);

    boolean isPluginEnabled(String key);
}
