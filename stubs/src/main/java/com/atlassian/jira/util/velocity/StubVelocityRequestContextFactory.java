// Stand-in for Jira's VelocityRequestContextFactory implementation: the base URL is the request's context path
// while the host serves a request, else the configured base URL; the canonical base URL is always the configured one.
package com.atlassian.jira.util.velocity;

import com.atlassian.jira.config.properties.ApplicationProperties;

public class StubVelocityRequestContextFactory implements VelocityRequestContextFactory {

    private static final ThreadLocal<String> requestContextPath = new ThreadLocal<>();

    private final ApplicationProperties applicationProperties;

    public StubVelocityRequestContextFactory(ApplicationProperties applicationProperties) {
        this.applicationProperties = applicationProperties;
    }

    /** Host side: the context path of the request this thread serves, null when it serves none. */
    public static void setRequestContextPath(String contextPath) {
        requestContextPath.set(contextPath);
    }

    @Override
    public VelocityRequestContext getJiraVelocityRequestContext() {
        final String canonicalBaseUrl = applicationProperties.getBaseUrl();
        final String contextPath = requestContextPath.get();
        return new VelocityRequestContext() {
            @Override
            public String getBaseUrl() {
                return contextPath != null ? contextPath : canonicalBaseUrl;
            }

            @Override
            public String getCanonicalBaseUrl() {
                return canonicalBaseUrl;
            }
        };
    }
}
