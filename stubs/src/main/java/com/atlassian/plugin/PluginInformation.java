// Stand-in for com.atlassian.plugin.PluginInformation: an add-on's version and vendor data.
package com.atlassian.plugin;

public class PluginInformation {
    private String version;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
