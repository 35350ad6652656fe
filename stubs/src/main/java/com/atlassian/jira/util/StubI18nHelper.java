// Stand-in for Jira's I18nHelper implementation: reads the add-on's own i18n/git-plugin.properties and formats with MessageFormat.
package com.atlassian.jira.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Locale;
import java.util.Properties;

/**
 * The texts come from the classpath resource {@value #RESOURCE}, read once. A key with no text
 * gives the key itself. Every text goes through {@link MessageFormat}, so '' stands for a quote.
 */
public class StubI18nHelper implements I18nHelper {

    public static final String RESOURCE = "i18n/git-plugin.properties";

    private static volatile Properties texts;

    public StubI18nHelper() {
    }

    private static Properties texts() {
        Properties loaded = texts;
        if (loaded == null) {
            synchronized (StubI18nHelper.class) {
                loaded = texts;
                if (loaded == null) {
                    loaded = new Properties();
                    ClassLoader loader = Thread.currentThread().getContextClassLoader();
                    InputStream in = loader == null ? null : loader.getResourceAsStream(RESOURCE);
                    if (in == null) {
                        in = StubI18nHelper.class.getClassLoader().getResourceAsStream(RESOURCE);
                    }
                    if (in != null) {
                        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                            loaded.load(reader);
                        } catch (IOException e) {
                            throw new IllegalStateException("Can't read " + RESOURCE, e);
                        }
                    }
                    texts = loaded;
                }
            }
        }
        return loaded;
    }

    /** The raw text of a key, or null when the file has none. */
    public String getUnformattedText(String key) {
        return key == null ? null : texts().getProperty(key);
    }

    public boolean hasKey(String key) {
        return getUnformattedText(key) != null;
    }

    @Override
    public Locale getLocale() {
        // Always the JVM's default locale in this stub, unlike Jira's helpers, which give the
        // locale they were made for, such as the current user's.
        return Locale.getDefault();
    }

    @Override
    public String getText(String key) {
        return format(key, new Object[0]);
    }

    @Override
    public String getText(String key, String value1) {
        return format(key, new Object[]{value1});
    }

    @Override
    public String getText(String key, String value1, String value2) {
        return format(key, new Object[]{value1, value2});
    }

    @Override
    public String getText(String key, String value1, String value2, String value3) {
        return format(key, new Object[]{value1, value2, value3});
    }

    @Override
    public String getText(String key, Object parameters) {
        if (parameters instanceof Object[]) {
            return format(key, (Object[]) parameters);
        }
        if (parameters instanceof Collection) {
            return format(key, ((Collection<?>) parameters).toArray());
        }
        return format(key, new Object[]{parameters});
    }

    @Override
    public String getText(String key, Object... parameters) {
        return format(key, parameters == null ? new Object[0] : parameters);
    }

    protected String format(String key, Object[] args) {
        String pattern = getUnformattedText(key);
        if (pattern == null) {
            return key;
        }
        try {
            return new MessageFormat(pattern, getLocale()).format(args);
        } catch (IllegalArgumentException e) {
            return pattern;
        }
    }
}
