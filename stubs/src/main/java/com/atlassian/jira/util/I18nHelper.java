// Stand-in for Jira's I18nHelper: looks up the texts of message keys for one locale.
package com.atlassian.jira.util;

import com.atlassian.jira.user.ApplicationUser;

import java.util.Locale;

public interface I18nHelper {

    Locale getLocale();

    String getText(String key);

    String getText(String key, String value1);

    String getText(String key, String value1, String value2);

    String getText(String key, String value1, String value2, String value3);

    /** A single argument; an Object[] or a List is taken as the argument list. */
    String getText(String key, Object parameters);

    String getText(String key, Object... parameters);

    /** Gives the helper for a user or a locale. */
    interface BeanFactory {
        I18nHelper getInstance(Locale locale);

        I18nHelper getInstance(ApplicationUser user);
    }
}
