// Stand-in for Jira's JiraWebResourceManager: web resources a page requires, and URLs of static plugin resources.
package com.atlassian.jira.plugin.webresource;

import com.atlassian.plugin.webresource.UrlMode;

public interface JiraWebResourceManager {

    void requireResource(String moduleCompleteKey);

    String getStaticPluginResource(String moduleCompleteKey, String resourceName, UrlMode urlMode);
}
