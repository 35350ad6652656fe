// Stand-in for com.atlassian.plugin.webresource.WebResourceUrlProvider: URLs under the host's base URL.
package com.atlassian.plugin.webresource;

import com.atlassian.sal.api.ApplicationProperties;

import java.net.URI;

public class StubWebResourceUrlProvider implements WebResourceUrlProvider {
    private final ApplicationProperties applicationProperties;

    public StubWebResourceUrlProvider(ApplicationProperties applicationProperties) {
        this.applicationProperties = applicationProperties;
    }

    @Override
    public String getBaseUrl() {
        return getBaseUrl(UrlMode.RELATIVE);
    }

    @Override
    public String getBaseUrl(UrlMode urlMode) {
        String base = applicationProperties.getBaseUrl();
        if (urlMode == UrlMode.ABSOLUTE) {
            return base;
        }
        // relative: only the context path of the base URL
        String path = URI.create(base).getRawPath();
        return path == null ? "" : (path.endsWith("/") ? path.substring(0, path.length() - 1) : path);
    }

    @Override
    public String getStaticPluginResourceUrl(String moduleCompleteKey, String resourceName, UrlMode urlMode) {
        // There is no /s/ cache-busting prefix here, unlike the library, whose static resource
        // URLs carry version segments before /_/download/resources.
        return getBaseUrl(urlMode) + "/download/resources/" + moduleCompleteKey + "/" + resourceName;
    }
}
