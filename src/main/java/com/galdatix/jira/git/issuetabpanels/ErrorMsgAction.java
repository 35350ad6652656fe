/*
 * Issue action that renders a list of error messages through the descriptor's error-msg-view
 * template, passing the list under the key msgs.
 */
package com.galdatix.jira.git.issuetabpanels;

import com.atlassian.jira.plugin.issuetabpanel.AbstractIssueAction;
import com.atlassian.jira.plugin.issuetabpanel.IssueTabPanelModuleDescriptor;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ErrorMsgAction extends AbstractIssueAction {
    
    private List<String> msgs;

    public ErrorMsgAction(IssueTabPanelModuleDescriptor descriptor, List<String> msgs) {
        super(descriptor);
        this.msgs = msgs;
    }
    
    @Override
    public String getHtml() {
        Map params = new HashMap();
        populateVelocityParams(params);
        return descriptor.getHtml("error-msg-view", params);
    }

    public Date getTimePerformed() {
        // Each call creates a new Date, so the reported time is the moment of the call rather than
        // a value fixed at construction.
        return new Date();
    }

    public boolean isDisplayActionAllTab() {
        return false;
    }
    
    protected void populateVelocityParams(Map map) {
        map.put("msgs", msgs);
    }
}
