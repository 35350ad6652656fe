// Stand-in for Jira's AbstractIssueAction: an IssueAction rendered with its tab panel's "action" view.
package com.atlassian.jira.plugin.issuetabpanel;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractIssueAction implements IssueAction {

    protected final IssueTabPanelModuleDescriptor descriptor;

    public AbstractIssueAction(IssueTabPanelModuleDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    /** Renders the descriptor's "action" view with the parameters of populateVelocityParams. */
    @Override
    public String getHtml() {
        Map<String, Object> params = new HashMap<String, Object>();
        populateVelocityParams(params);
        return descriptor.getHtml("action", params);
    }

    @Override
    public abstract Date getTimePerformed();

    @Override
    public boolean isDisplayActionAllTab() {
        return true;
    }

    protected void populateVelocityParams(Map params) {
    }
}
