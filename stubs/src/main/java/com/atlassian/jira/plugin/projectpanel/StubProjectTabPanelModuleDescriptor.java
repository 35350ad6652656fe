// Stand-in for Jira's ProjectTabPanelModuleDescriptor implementation: views from the descriptor's resources, rendered by the host's renderer.
package com.atlassian.jira.plugin.projectpanel;

import com.atlassian.jira.plugin.StubTabPanelModuleDescriptor;
import com.atlassian.jira.util.I18nHelper;

import java.util.Map;
import java.util.function.BiFunction;

public class StubProjectTabPanelModuleDescriptor extends StubTabPanelModuleDescriptor implements ProjectTabPanelModuleDescriptor {

    public StubProjectTabPanelModuleDescriptor(String completeKey, String label, Map<String, String> views,
            BiFunction<String, Map<String, Object>, String> renderer, I18nHelper i18n) {
        super(completeKey, label, views, renderer, i18n);
    }
}
