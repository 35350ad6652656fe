// Stand-in for com.atlassian.sal.api.message.I18nResolver: the add-on's texts from its i18n properties file, through Jira's i18n helper.
package com.atlassian.sal.api.message;

import com.atlassian.jira.util.StubI18nHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

public class StubI18nResolver implements I18nResolver {
    private final StubI18nHelper i18nHelper;
    private volatile Properties allTexts;

    public StubI18nResolver(StubI18nHelper i18nHelper) {
        this.i18nHelper = i18nHelper;
    }

    @Override
    public String getText(String key) {
        return i18nHelper.getText(key);
    }

    @Override
    public String getText(String key, Serializable... arguments) {
        return i18nHelper.getText(key, (Object[]) arguments);
    }

    @Override
    public Map<String, String> getAllTranslationsForPrefix(String prefix, Locale locale) {
        // The locale argument is ignored: every locale gets the texts of the one bundled
        // properties file, whereas SAL's resolver returns the translations for the locale asked
        // for.
        Map<String, String> result = new HashMap<>();
        Properties texts = allTexts();
        for (String key : texts.stringPropertyNames()) {
            if (prefix == null || key.startsWith(prefix)) {
                result.put(key, texts.getProperty(key));
            }
        }
        return result;
    }

    private Properties allTexts() {
        Properties texts = allTexts;
        if (texts == null) {
            texts = new Properties();
            InputStream in = StubI18nResolver.class.getClassLoader().getResourceAsStream(StubI18nHelper.RESOURCE);
            if (in != null) {
                try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    texts.load(reader);
                } catch (IOException e) {
                    throw new IllegalStateException("Can't read " + StubI18nHelper.RESOURCE, e);
                }
            }
            allTexts = texts;
        }
        return texts;
    }
}
