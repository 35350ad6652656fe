// Stand-in for Jira's I18nBean: the I18nHelper over the add-on's texts, and a user's locale.
package com.atlassian.jira.web.bean;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.StubI18nHelper;

import java.util.Locale;

public class I18nBean extends StubI18nHelper {

    public I18nBean() {
    }

    /** Users have no locale of their own here: every user gets the default locale. */
    public static Locale getLocaleFromUser(ApplicationUser user) {
        return Locale.getDefault();
    }
}
