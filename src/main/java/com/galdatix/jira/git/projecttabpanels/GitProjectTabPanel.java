/*
 * Classic project tab that lists a project's Git commits. showPanel decides visibility from the
 * project-centric navigation flag, the plugin's read permission, and the global or per-project
 * commits-tab setting. getHtml renders either a license error or the view template. It fills the
 * template from GitProjectRevisionsDataProvider, passing this tab's item value and no extra
 * components.
 */
package com.galdatix.jira.git.projecttabpanels;

import com.atlassian.jira.config.FeatureManager;
import com.atlassian.jira.plugin.projectpanel.ProjectTabPanel;
import com.atlassian.jira.plugin.projectpanel.impl.AbstractProjectTabPanel;
import com.atlassian.jira.project.browse.BrowseContext;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.google.common.collect.ImmutableMap;
import com.galdatix.jira.git.GitPluginPermissionManager;
import com.galdatix.jira.git.globalsettings.GlobalSettingsManager;
import com.galdatix.jira.git.globalsettings.ProjectSettingsManager;
import com.galdatix.jira.git.licensing.LicensingUtils;
import com.galdatix.jira.git.users.GitJiraUsersUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class GitProjectTabPanel extends AbstractProjectTabPanel implements ProjectTabPanel {
    private static Logger log = Logger.getLogger(GitProjectTabPanel.class);

    /**
     * Sent to the data provider under the item key; the project-centric view sends its own value
     * under the same key.
     */
    private final static String ITEM = "git-project-tab";

    private final GlobalSettingsManager globalSettingsManager;
    private final ProjectSettingsManager projectSettingsManager;
    private VersionManager versionManager;
    private GitPluginPermissionManager gitPluginPermissionManager;
    private PluginLicenseManager licenseManager;
    private final GitJiraUsersUtil gitJiraUsersUtil;
    private final GitProjectRevisionsDataProvider dataProvider;
    private final FeatureManager featureManager;

    public GitProjectTabPanel(JiraAuthenticationContext jiraAuthenticationContext, VersionManager versionManager,
                              GlobalSettingsManager globalSettingsManager, ProjectSettingsManager projectSettingsManager,
                              PluginLicenseManager licenseManager, GitPluginPermissionManager gitPluginPermissionManager,
                              GitJiraUsersUtil gitJiraUsersUtil, GitProjectRevisionsDataProvider dataProvider, FeatureManager featureManager) {
        super(jiraAuthenticationContext);

        this.globalSettingsManager = globalSettingsManager;
        this.projectSettingsManager = projectSettingsManager;
        this.versionManager = versionManager;
        this.gitPluginPermissionManager = gitPluginPermissionManager;
        this.licenseManager = licenseManager;
        this.gitJiraUsersUtil = gitJiraUsersUtil;
        this.dataProvider = dataProvider;
        this.featureManager = featureManager;
    }


    public String getHtml(BrowseContext browser) {
        if (log.isDebugEnabled())
            log.debug(">getHtml(" + browser + ")");

        // When the plugin is unlicensed, only the localized license status text is rendered
        // through error-msg-view, and no commits are loaded.
        if (!LicensingUtils.isLicensed(licenseManager)) {
            Map params = new HashMap();
            String error = descriptor.getI18nBean().getText(LicensingUtils.getStatus(licenseManager));
            params.put("msgs", Collections.singletonList(error));
            return descriptor.getHtml("error-msg-view", params);
        }

        // An immutable map is enough because getData only reads from context. The project entry is
        // required there, and descriptor rides along for the template.
        Map<String, Object> context = ImmutableMap.<String, Object>of("project", browser.getProject(), "descriptor", descriptor, "item", ITEM);

        // No components are passed, so the template gets only the data provider's own keys.
        Map<String, Object> startingParams = this.dataProvider.getData(
                gitJiraUsersUtil.getUserFromBrowseContext(browser),
                context, Collections.<String, Object>emptyMap());

        return descriptor.getHtml("view", startingParams);
    }

    /**
     * Returns false when project-centric navigation is active for the user or the user lacks read
     * access to the project. Otherwise the tab appears if either the global setting or this
     * project's own setting enables the commits tab, so an enabled global setting overrides a
     * disabled project setting.
     */
    public boolean showPanel(BrowseContext context) {
        ApplicationUser user = gitJiraUsersUtil.getUserFromBrowseContext(context);
        // The tab is hidden while the project-centric view shows the commits instead
        if (GitProjectViewCondition.shouldDisplay(user, featureManager)) return false;
        if (!gitPluginPermissionManager.hasReadAccessByProject(context.getProject(), user)) return false;

        return globalSettingsManager.getShowCommitsIssueTab() || projectSettingsManager.getSettingsOfProject(context.getProject().getId()).getShowCommitsIssueTab();
    }

    public void setVersionManager(VersionManager versionManager) {
        this.versionManager = versionManager;
    }

   public VersionManager getVersionManager() {
        return versionManager;
    }

}
