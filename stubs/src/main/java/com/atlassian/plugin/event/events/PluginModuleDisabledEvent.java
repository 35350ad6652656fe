// Stand-in for com.atlassian.plugin.event.events.PluginModuleDisabledEvent: event about one disabled module of an add-on.
package com.atlassian.plugin.event.events;

public class PluginModuleDisabledEvent {
    private final String moduleKey;

    public PluginModuleDisabledEvent(String moduleKey) {
        this.moduleKey = moduleKey;
    }

    public String getModuleKey() {
        return moduleKey;
    }
}
