// Stand-in for Jira's (older) ComponentManager: its static look-up goes to ComponentAccessor's lookup.
package com.atlassian.jira;

import com.atlassian.jira.component.ComponentAccessor;

public class ComponentManager {

    public static <T> T getOSGiComponentInstanceOfType(Class<T> type) {
        return ComponentAccessor.getOSGiComponentInstanceOfType(type);
    }

    public static <T> T getComponentInstanceOfType(Class<T> type) {
        return ComponentAccessor.getComponent(type);
    }
}
