// Stand-in for Jira's VelocityRequestContextFactory: gives the request context with the base URLs.
package com.atlassian.jira.util.velocity;

public interface VelocityRequestContextFactory {

    VelocityRequestContext getJiraVelocityRequestContext();
}
