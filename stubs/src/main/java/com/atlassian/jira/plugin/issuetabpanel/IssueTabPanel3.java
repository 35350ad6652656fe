// Stand-in for Jira's IssueTabPanel3: an issue tab panel, asked whether to show and for its actions.
package com.atlassian.jira.plugin.issuetabpanel;

public interface IssueTabPanel3 {

    void init(IssueTabPanelModuleDescriptor descriptor);

    ShowPanelReply showPanel(ShowPanelRequest request);

    GetActionsReply getActions(GetActionsRequest request);
}
