// Stand-in for Jira's IssueTabPanelModuleDescriptor implementation: views from the descriptor's resources, rendered by the host's renderer.
package com.atlassian.jira.plugin.issuetabpanel;

import com.atlassian.jira.plugin.StubTabPanelModuleDescriptor;
import com.atlassian.jira.util.I18nHelper;

import java.util.Map;
import java.util.function.BiFunction;

public class StubIssueTabPanelModuleDescriptor extends StubTabPanelModuleDescriptor implements IssueTabPanelModuleDescriptor {

    public StubIssueTabPanelModuleDescriptor(String completeKey, String label, Map<String, String> views,
            BiFunction<String, Map<String, Object>, String> renderer, I18nHelper i18n) {
        super(completeKey, label, views, renderer, i18n);
    }
}
