// Stand-in for Jira's ApplicationProperties: the instance's settings (base URL, encoding, options, texts).
package com.atlassian.jira.config.properties;

public interface ApplicationProperties {

    String getBaseUrl();

    String getEncoding();

    String getString(String key);

    String getDefaultBackedString(String key);

    String getText(String key);

    boolean getOption(String key);

    void setString(String key, String value);

    void setText(String key, String value);

    void setOption(String key, boolean value);
}
