// Stand-in for com.atlassian.sal.api.ApplicationProperties: the host application's base URL and settings.
package com.atlassian.sal.api;

public interface ApplicationProperties {
    String getBaseUrl();

    String getString(String key);
}
