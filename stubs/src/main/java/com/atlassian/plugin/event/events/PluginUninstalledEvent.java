// Stand-in for com.atlassian.plugin.event.events.PluginUninstalledEvent: event about an add-on, published by the host.
package com.atlassian.plugin.event.events;

import com.atlassian.plugin.Plugin;

public class PluginUninstalledEvent {
    private final Plugin plugin;

    public PluginUninstalledEvent(Plugin plugin) {
        this.plugin = plugin;
    }

    public Plugin getPlugin() {
        return plugin;
    }
}
