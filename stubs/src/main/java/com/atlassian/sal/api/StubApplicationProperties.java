// Stand-in for com.atlassian.sal.api.ApplicationProperties: answers from Jira's application properties.
package com.atlassian.sal.api;

public class StubApplicationProperties implements ApplicationProperties {
    private final com.atlassian.jira.config.properties.ApplicationProperties jiraProperties;

    public StubApplicationProperties(com.atlassian.jira.config.properties.ApplicationProperties jiraProperties) {
        this.jiraProperties = jiraProperties;
    }

    @Override
    public String getBaseUrl() {
        String baseUrl = jiraProperties.getString("jira.baseurl");
        if (baseUrl != null && baseUrl.endsWith("/")) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }
        return baseUrl;
    }

    @Override
    public String getString(String key) {
        return jiraProperties.getString(key);
    }
}
