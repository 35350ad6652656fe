// Stand-in for com.atlassian.plugin.webresource.WebResourceUrlProvider: builds URLs of the host and of static add-on resources.
package com.atlassian.plugin.webresource;

public interface WebResourceUrlProvider {
    String getBaseUrl();

    String getBaseUrl(UrlMode urlMode);

    String getStaticPluginResourceUrl(String moduleCompleteKey, String resourceName, UrlMode urlMode);
}
