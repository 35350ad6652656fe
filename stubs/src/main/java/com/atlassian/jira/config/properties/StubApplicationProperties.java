// Stand-in for Jira's ApplicationProperties implementation: the settings kept in a map.
package com.atlassian.jira.config.properties;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Starts with "jira.baseurl" = system property "jira.baseurl" (else http://127.0.0.1:2990/jira),
 * "webwork.i18n.encoding" = UTF-8 and "jira.title" = Jira. The host changes them with the setters.
 */
public class StubApplicationProperties implements ApplicationProperties {

    public static final String BASE_URL = "jira.baseurl";
    public static final String ENCODING = "webwork.i18n.encoding";

    private final Map<String, String> strings = new ConcurrentHashMap<String, String>();
    private final Map<String, String> texts = new ConcurrentHashMap<String, String>();
    private final Map<String, Boolean> options = new ConcurrentHashMap<String, Boolean>();

    public StubApplicationProperties() {
        strings.put(BASE_URL, System.getProperty(BASE_URL, "http://127.0.0.1:2990/jira"));
        strings.put(ENCODING, "UTF-8");
        strings.put("jira.title", "Jira");
    }

    @Override
    public String getBaseUrl() {
        String url = strings.get(BASE_URL);
        return url != null && url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    public void setBaseUrl(String baseUrl) {
        setString(BASE_URL, baseUrl);
    }

    @Override
    public String getEncoding() {
        String encoding = strings.get(ENCODING);
        return encoding == null ? "UTF-8" : encoding;
    }

    @Override
    public String getString(String key) {
        return strings.get(key);
    }

    @Override
    public String getDefaultBackedString(String key) {
        // Same as getString, with no file of default values behind it, unlike Jira.
        return strings.get(key);
    }

    @Override
    public String getText(String key) {
        return texts.get(key);
    }

    @Override
    public boolean getOption(String key) {
        Boolean value = options.get(key);
        // An option never set is false here, while Jira first looks in its defaults.
        return value != null && value;
    }

    @Override
    public void setString(String key, String value) {
        if (value == null) {
            strings.remove(key);
        } else {
            strings.put(key, value);
        }
    }

    @Override
    public void setText(String key, String value) {
        if (value == null) {
            texts.remove(key);
        } else {
            texts.put(key, value);
        }
    }

    @Override
    public void setOption(String key, boolean value) {
        options.put(key, value);
    }
}
