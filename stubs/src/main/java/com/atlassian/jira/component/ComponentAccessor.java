// Stand-in for Jira's ComponentAccessor: static access to the host's components, through a lookup the host installs.
package com.atlassian.jira.component;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.plugin.webresource.JiraWebResourceManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.I18nHelper;

import java.util.function.Function;

/**
 * Every getter asks the lookup set by {@link #setComponentLookup(Function)} for a component of
 * the given type; it gives null when the host has none. Before the host sets a lookup the getters
 * throw IllegalStateException.
 */
public class ComponentAccessor {

    private static volatile Function<Class<?>, Object> lookup;

    public static void setComponentLookup(Function<Class<?>, Object> componentLookup) {
        lookup = componentLookup;
    }

    public static <T> T getComponent(Class<T> type) {
        Function<Class<?>, Object> current = lookup;
        if (current == null) {
            throw new IllegalStateException("No component lookup installed; the host calls ComponentAccessor.setComponentLookup first");
        }
        return type.cast(current.apply(type));
    }

    public static <T> T getOSGiComponentInstanceOfType(Class<T> type) {
        // Uses the same lookup as getComponent, while Jira searches the plugin system's OSGi
        // components here.
        return getComponent(type);
    }

    public static JiraAuthenticationContext getJiraAuthenticationContext() {
        return getComponent(JiraAuthenticationContext.class);
    }

    public static ApplicationProperties getApplicationProperties() {
        return getComponent(ApplicationProperties.class);
    }

    public static JiraWebResourceManager getWebResourceManager() {
        return getComponent(JiraWebResourceManager.class);
    }

    public static I18nHelper.BeanFactory getI18nHelperFactory() {
        return getComponent(I18nHelper.BeanFactory.class);
    }
}
