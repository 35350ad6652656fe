// Stand-in for Jira's I18nHelper.BeanFactory: hands out the add-on's texts (one language) for any user or locale.
package com.atlassian.jira.util;

import com.atlassian.jira.user.ApplicationUser;

import java.util.Locale;

public class StubI18nHelperBeanFactory implements I18nHelper.BeanFactory {

    private final I18nHelper helper = new StubI18nHelper();

    public StubI18nHelperBeanFactory() {
    }

    @Override
    public I18nHelper getInstance(Locale locale) {
        return helper;
    }

    @Override
    public I18nHelper getInstance(ApplicationUser user) {
        return helper;
    }
}
