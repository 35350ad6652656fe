// Stand-in for com.atlassian.plugin.event.events.PluginDisabledEvent: event about an add-on, published by the host.
package com.atlassian.plugin.event.events;

import com.atlassian.plugin.Plugin;

public class PluginDisabledEvent {
    private final Plugin plugin;

    public PluginDisabledEvent(Plugin plugin) {
        this.plugin = plugin;
    }

    public Plugin getPlugin() {
        return plugin;
    }
}
