/*
 * Issue action that renders the empty-view template. The template receives the action itself, a
 * Velocity DateTool, and the logged-in user's time zone and locale. Through the action it can call
 * back for the repository list, the latest reindex date reported by the repository manager, and
 * whether an administrator should see an error notice. Each of these values is read from the
 * managers at render time rather than stored in the action, so repeated renders reflect the
 * current state.
 */
package com.galdatix.jira.git.issuetabpanels.changes;

import com.atlassian.jira.plugin.issuetabpanel.AbstractIssueAction;
import com.atlassian.jira.plugin.issuetabpanel.IssueTabPanelModuleDescriptor;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.web.bean.I18nBean;
import com.galdatix.jira.git.GitPluginPermissionManager;
import com.galdatix.jira.git.gitmanager.MultipleGitRepositoryManager;
import com.galdatix.jira.git.gitmanager.SingleGitManager;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.velocity.tools.generic.DateTool;

public class NoRevisionAction extends AbstractIssueAction {

    private MultipleGitRepositoryManager multipleGitRepositoryManager;
    private GitPluginPermissionManager gitPluginPermissionManager;
    private TimeZoneManager timeZoneManager;

    public NoRevisionAction(IssueTabPanelModuleDescriptor descriptor,
    		MultipleGitRepositoryManager multipleGitRepositoryManager,
			GitPluginPermissionManager gitPluginPermissionManager, TimeZoneManager timeZoneManager) {
        super(descriptor);
        this.multipleGitRepositoryManager = multipleGitRepositoryManager;
		this.gitPluginPermissionManager = gitPluginPermissionManager;
        this.timeZoneManager = timeZoneManager;
    }

    public Collection<SingleGitManager> getRepositories() {
        return multipleGitRepositoryManager.getSingleGitManagerList();
    }

    @Override
    public String getHtml() {
        Map params = new HashMap();
        populateVelocityParams(params);
        return descriptor.getHtml("empty-view", params);
    }

    public Date getTimePerformed() {
        // A fresh Date is created on each call, so the time is that of the call rather than of
        // construction.
        return new Date();
    }

    public boolean isDisplayActionAllTab() {
        return false;
    }

    /**
     * There was an error if we are an administrator and there was an error in one of the repositories.
     *
     * @return whether we should show an error message to the administrator
     */
    public boolean showAdminError() {
    	// Both conditions must hold. A user without admin access never sees the notice even when
    	// repositories report errors, and an administrator sees it only while the manager reports
    	// errors.
    	return gitPluginPermissionManager.hasAdminAccess()
                && multipleGitRepositoryManager.hasErrors();
    }

    public Date getMaxReindexDate() {
        return multipleGitRepositoryManager.getMaxReindexDate();
    }
    
    protected void populateVelocityParams(Map map) {
        map.put("action", this);
        // The DateTool, zone and locale are passed together so the template can format dates in
        // the viewing user's time zone and language.
        map.put("date", new DateTool());
        TimeZone zone = timeZoneManager.getLoggedInUserTimeZone();
        // The locale comes from the current user's settings through I18nBean, and the zone comes
        // from the time zone manager.
        Locale locale = I18nBean.getLocaleFromUser(gitPluginPermissionManager.getCurrentUser());
        map.put("zone", zone);
        map.put("locale", locale);
    }

}
