// Stand-in for Jira's VelocityRequestContext: the base URLs of the current request.
package com.atlassian.jira.util.velocity;

public interface VelocityRequestContext {

    String getBaseUrl();

    String getCanonicalBaseUrl();
}
