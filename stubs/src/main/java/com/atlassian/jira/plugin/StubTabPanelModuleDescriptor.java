// Stand-in for the part Jira's issue and project tab panel module descriptors share: views from the descriptor's resources, rendered by the host's renderer.
package com.atlassian.jira.plugin;

import com.atlassian.jira.util.I18nHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

/**
 * views maps a view name ("view", "action", "empty-view", ...) to its template location; the
 * renderer turns a template location and a context into HTML. The context also gets "i18n" and
 * "descriptor" unless the caller set them. An unknown view name gives an empty string.
 */
public class StubTabPanelModuleDescriptor {

    private final String completeKey;
    private final String label;
    private final Map<String, String> views;
    private final BiFunction<String, Map<String, Object>, String> renderer;
    private final I18nHelper i18n;

    public StubTabPanelModuleDescriptor(String completeKey, String label, Map<String, String> views,
                                       BiFunction<String, Map<String, Object>, String> renderer, I18nHelper i18n) {
        this.completeKey = completeKey;
        this.label = label;
        this.views = new HashMap<String, String>(views);
        this.renderer = renderer;
        this.i18n = i18n;
    }

    public String getCompleteKey() {
        return completeKey;
    }

    public String getLabel() {
        return label;
    }

    public String getHtml(String resourceName, Map<String, ?> params) {
        String location = views.get(resourceName);
        if (location == null) {
            return "";
        }
        Map<String, Object> context = new HashMap<String, Object>();
        if (params != null) {
            context.putAll(params);
        }
        context.putIfAbsent("i18n", i18n);
        context.putIfAbsent("descriptor", this);
        return renderer.apply(location, context);
    }

    public I18nHelper getI18nBean() {
        return i18n;
    }
}
