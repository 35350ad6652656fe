// Stand-in for com.atlassian.plugin.PluginAccessor: the host's in-memory list of installed add-ons.
package com.atlassian.plugin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StubPluginAccessor implements PluginAccessor {
    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();

    public StubPluginAccessor() {
    }

    /** Host side: makes an add-on known (and enabled). */
    public void addPlugin(Plugin plugin) {
        plugins.put(plugin.getKey(), plugin);
    }

    public void removePlugin(String key) {
        plugins.remove(key);
    }

    @Override
    public Plugin getPlugin(String key) {
        return key == null ? null : plugins.get(key);
    }

    @Override
    public boolean isPluginEnabled(String key) {
        return key != null && plugins.containsKey(key);
    }
}
