// Stand-in for Jira's ProjectTabPanel: a tab on the project page.
package com.atlassian.jira.plugin.projectpanel;

import com.atlassian.jira.project.browse.BrowseContext;

public interface ProjectTabPanel {

    void init(ProjectTabPanelModuleDescriptor descriptor);

    String getHtml(BrowseContext context);

    boolean showPanel(BrowseContext context);
}
