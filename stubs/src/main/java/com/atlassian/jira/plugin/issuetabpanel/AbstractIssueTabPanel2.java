// Stand-in for Jira's AbstractIssueTabPanel2: base of issue tab panels, keeps the module descriptor.
package com.atlassian.jira.plugin.issuetabpanel;

public abstract class AbstractIssueTabPanel2 implements IssueTabPanel3 {

    private IssueTabPanelModuleDescriptor descriptor;

    @Override
    public void init(IssueTabPanelModuleDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    protected final IssueTabPanelModuleDescriptor descriptor() {
        return descriptor;
    }

    @Override
    public abstract ShowPanelReply showPanel(ShowPanelRequest request);

    @Override
    public abstract GetActionsReply getActions(GetActionsRequest request);
}
