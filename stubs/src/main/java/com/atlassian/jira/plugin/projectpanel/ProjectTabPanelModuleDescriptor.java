// Stand-in for Jira's ProjectTabPanelModuleDescriptor: a project tab panel module, renders its named views.
package com.atlassian.jira.plugin.projectpanel;

import com.atlassian.jira.util.I18nHelper;

import java.util.Map;

public interface ProjectTabPanelModuleDescriptor {

    String getCompleteKey();

    String getLabel();

    /** Renders the module's view (velocity resource) of that name with the parameters. */
    String getHtml(String resourceName, Map<String, ?> params);

    I18nHelper getI18nBean();
}
