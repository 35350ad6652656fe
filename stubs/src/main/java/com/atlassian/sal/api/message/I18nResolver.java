// Stand-in for com.atlassian.sal.api.message.I18nResolver: looks up the add-on's translated texts.
package com.atlassian.sal.api.message;

import java.io.Serializable;
import java.util.Locale;
import java.util.Map;

public interface I18nResolver {
    String getText(String key);

    String getText(String key, Serializable... arguments);

    Map<String, String> getAllTranslationsForPrefix(String prefix, Locale locale);
}
