// Stand-in for Jira's ShowPanelReply: whether an issue tab panel is shown.
package com.atlassian.jira.plugin.issuetabpanel;

public final class ShowPanelReply {

    private final boolean show;

    private ShowPanelReply(boolean show) {
        this.show = show;
    }

    public static ShowPanelReply create(boolean show) {
        return new ShowPanelReply(show);
    }

    public boolean isShow() {
        return show;
    }
}
