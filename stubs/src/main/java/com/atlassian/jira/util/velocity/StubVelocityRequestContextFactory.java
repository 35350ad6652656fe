// Stand-in for Jira's VelocityRequestContextFactory implementation: both base URLs are the configured base URL.
package com.atlassian.jira.util.velocity;

import com.atlassian.jira.config.properties.ApplicationProperties;

public class StubVelocityRequestContextFactory implements VelocityRequestContextFactory {

    private final ApplicationProperties applicationProperties;

    public StubVelocityRequestContextFactory(ApplicationProperties applicationProperties) {
        this.applicationProperties = applicationProperties;
    }

    @Override
    public VelocityRequestContext getJiraVelocityRequestContext() {
        final String baseUrl = applicationProperties.getBaseUrl();
        return new VelocityRequestContext() {
            @Override
            public String getBaseUrl() {
                return baseUrl;
            }

            @Override
            public String getCanonicalBaseUrl() {
                return baseUrl;
            }
        };
    }
}
