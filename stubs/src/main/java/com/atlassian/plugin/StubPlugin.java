// Stand-in for com.atlassian.plugin.Plugin: a plain add-on record the host creates from its descriptor.
package com.atlassian.plugin;

public class StubPlugin implements Plugin {
    private final String key;
    private final String name;
    private final PluginInformation pluginInformation;

    public StubPlugin(String key, String name, String version) {
        this.key = key;
        this.name = name;
        this.pluginInformation = new PluginInformation();
        this.pluginInformation.setVersion(version);
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public PluginInformation getPluginInformation() {
        return pluginInformation;
    }
}
