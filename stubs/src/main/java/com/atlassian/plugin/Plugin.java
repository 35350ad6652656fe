// Stand-in for com.atlassian.plugin.Plugin: an installed add-on with its key and information.
package com.atlassian.plugin;

public interface Plugin {
    String getKey();

    String getName();

    PluginInformation getPluginInformation();
}
