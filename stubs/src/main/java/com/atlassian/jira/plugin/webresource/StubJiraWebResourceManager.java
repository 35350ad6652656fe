// Stand-in for Jira's JiraWebResourceManager implementation: records required resources, makes download URLs.
package com.atlassian.jira.plugin.webresource;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.plugin.webresource.UrlMode;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Nothing is served: required resource keys are only remembered. A static resource URL is
 * {@code <base>/download/resources/<module key>/<name>}, with the full base URL for ABSOLUTE and
 * its path only otherwise.
 */
public class StubJiraWebResourceManager implements JiraWebResourceManager {

    private final ApplicationProperties applicationProperties;
    /**
     * One set serves the whole instance and is never cleared, whereas Jira tracks required
     * resources per request, so keys here persist across requests.
     */
    private final Set<String> required = ConcurrentHashMap.newKeySet();

    public StubJiraWebResourceManager(ApplicationProperties applicationProperties) {
        this.applicationProperties = applicationProperties;
    }

    @Override
    public void requireResource(String moduleCompleteKey) {
        required.add(moduleCompleteKey);
    }

    public List<String> getRequiredResources() {
        return new ArrayList<String>(required);
    }

    @Override
    public String getStaticPluginResource(String moduleCompleteKey, String resourceName, UrlMode urlMode) {
        String base = applicationProperties.getBaseUrl();
        if (base == null) {
            base = "";
        }
        if (urlMode != UrlMode.ABSOLUTE) {
            try {
                String path = URI.create(base).getRawPath();
                base = path == null ? "" : path;
            } catch (IllegalArgumentException e) {
                base = "";
            }
        }
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base + "/download/resources/" + moduleCompleteKey + "/" + resourceName;
    }
}
