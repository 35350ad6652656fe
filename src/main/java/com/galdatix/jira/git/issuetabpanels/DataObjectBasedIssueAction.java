/*
 * Wraps an arbitrary data object as a Jira issue action so that a tab panel can render it through
 * a named Velocity view. The constructor fixes the timestamp and the view name. getHtml then
 * either defers to the base class when no view name is set, or fills a parameter map through
 * populateVelocityParams and hands it to the descriptor for rendering. Subclasses can add template
 * values by overriding populateVelocityParams.
 */
package com.galdatix.jira.git.issuetabpanels;

import com.atlassian.jira.plugin.issuetabpanel.AbstractIssueAction;
import com.atlassian.jira.plugin.issuetabpanel.IssueTabPanelModuleDescriptor;
import com.google.common.annotations.VisibleForTesting;
import com.galdatix.jira.git.BuildProperties;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class DataObjectBasedIssueAction<T> extends AbstractIssueAction {

    private final T dataObject;
    private final Date date;
    private final String viewName;
    private final BuildProperties buildProperties;

    public DataObjectBasedIssueAction(IssueTabPanelModuleDescriptor descriptor, T dataObject, BuildProperties buildProperties) {
        // The short form passes a null date and a null view, so the timestamp becomes the
        // construction time and getHtml takes the base-class path.
        this(descriptor, dataObject, null, null, buildProperties);
    }

    public DataObjectBasedIssueAction(IssueTabPanelModuleDescriptor descriptor, T dataObject, Date date, String viewName,
                                      BuildProperties buildProperties) {
        super(descriptor);
        this.dataObject = dataObject;
        // A null date is replaced with the current time, so getTimePerformed never returns null.
        this.date = date == null ? new Date() : date;
        this.viewName = viewName;
        this.buildProperties = buildProperties;
    }


    @VisibleForTesting
    public T getDataObject() {
        return dataObject;
    }

    public Date getTimePerformed() {
        return date;
    }

    public boolean isDisplayActionAllTab() {
        return false;
    }

    /**
     * @return Returns the HTML to include in the tab panel
     */
    @Override
    public String getHtml() {
        // isBlank treats null, empty and whitespace-only names alike, so a view name of "  " also
        // takes the base-class path.
        if (StringUtils.isBlank(viewName)) {
            return super.getHtml();
        } else {
            Map params = new HashMap();
            populateVelocityParams(params);
            return descriptor.getHtml(viewName, params);
        }
    }

    protected void populateVelocityParams(Map map) {
        // Templates see the wrapped object as data and this action as action, which lets them call
        // getPluginResourceKey.
        map.put("data", dataObject);
        map.put("action", this);
    }

    public String getPluginResourceKey(String resourceKey) {
        return buildProperties.getPluginResourceKey(resourceKey);
    }

}
