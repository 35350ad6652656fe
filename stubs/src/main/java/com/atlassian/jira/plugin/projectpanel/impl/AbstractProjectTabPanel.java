// Stand-in for Jira's AbstractProjectTabPanel: base of project tab panels, keeps the descriptor and the authentication context.
package com.atlassian.jira.plugin.projectpanel.impl;

import com.atlassian.jira.plugin.projectpanel.ProjectTabPanel;
import com.atlassian.jira.plugin.projectpanel.ProjectTabPanelModuleDescriptor;
import com.atlassian.jira.project.browse.BrowseContext;
import com.atlassian.jira.security.JiraAuthenticationContext;

public abstract class AbstractProjectTabPanel implements ProjectTabPanel {

    protected ProjectTabPanelModuleDescriptor descriptor;
    protected final JiraAuthenticationContext authenticationContext;

    public AbstractProjectTabPanel(JiraAuthenticationContext authenticationContext) {
        this.authenticationContext = authenticationContext;
    }

    @Override
    public void init(ProjectTabPanelModuleDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    @Override
    public abstract String getHtml(BrowseContext context);

    @Override
    public abstract boolean showPanel(BrowseContext context);
}
