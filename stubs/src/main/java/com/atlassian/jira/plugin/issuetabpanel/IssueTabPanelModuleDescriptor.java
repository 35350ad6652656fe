// Stand-in for Jira's IssueTabPanelModuleDescriptor: an issue tab panel module, renders its named views.
package com.atlassian.jira.plugin.issuetabpanel;

import com.atlassian.jira.util.I18nHelper;

import java.util.Map;

public interface IssueTabPanelModuleDescriptor {

    String getCompleteKey();

    String getLabel();

    /** Renders the module's view (velocity resource) of that name with the parameters. */
    String getHtml(String resourceName, Map<String, ?> params);

    I18nHelper getI18nBean();
}
