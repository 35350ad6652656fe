/*
 * Serves the commit-history tab of the repository viewer. After the parent's execution returns
 * "success", doExecute saves the Commits tab as the current user's selected tab and requires the
 * tab's web resource. getDataJson gives the front end its paging figures: a page size, a total
 * that counts log entries only up to a fixed cap, and a flag showing whether that cap was reached.
 * The count follows the specified commit and the current path.
 */
package com.galdatix.jira.git.gitviewer.commits;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.galdatix.jira.git.BuildProperties;
import com.galdatix.jira.git.GitPluginPermissionManager;
import com.galdatix.jira.git.gitmanager.MultipleGitRepositoryManager;
import com.galdatix.jira.git.gitviewer.GitViewerTab;
import com.galdatix.jira.git.gitviewer.HasNavigationContext;
import com.galdatix.jira.git.gitviewer.RepoPagePathAction;
import com.galdatix.jira.git.gitviewer.management.FavouritesRepoManager;
import com.galdatix.jira.git.gitviewer.management.UserPatsManager;
import com.galdatix.jira.git.gitviewer.menu.UserRepoHistoryManager;
import com.galdatix.jira.git.globalsettings.GlobalSettingsManager;
import com.galdatix.jira.git.notifications.RepositoryWatchManager;
import com.galdatix.jira.git.users.GitJiraUsersUtil;
import com.galdatix.jira.git.users.frontendsettings.FrontendKey;
import com.galdatix.jira.git.users.frontendsettings.UserFrontendSettingsManager;
import com.galdatix.jira.git.utils.json.ObjectMapperWithEscapes;

import java.util.HashMap;
import java.util.Map;

public class CommitsAction extends RepoPagePathAction implements HasNavigationContext {

    /**
     * Page size sent to the front end as showCount.
     */
    private final static int SHOW_COUNT = 40;
    /**
     * Upper bound on how many log entries getDataJson counts for the total.
     */
    private final static int MAX_PAGINATION_COUNT = 400;

    private final UserFrontendSettingsManager userFrontendSettingsManager;

    public CommitsAction(PluginLicenseManager licenseManager, MultipleGitRepositoryManager multipleGitRepositoryManager, GitJiraUsersUtil gitJiraUsersUtil, GitPluginPermissionManager permissionManager, UserRepoHistoryManager userRepoHistoryManager, FavouritesRepoManager favouritesRepoManager, UserFrontendSettingsManager userFrontendSettingsManager, UserPatsManager userPatsManager, RepositoryWatchManager repositoryWatchManager, BuildProperties buildProperties, PluginAccessor pluginAccessor, I18nHelper i18n, GlobalSettingsManager globalSettingsManager) {
        super(licenseManager, multipleGitRepositoryManager, permissionManager, userRepoHistoryManager, gitJiraUsersUtil, favouritesRepoManager, userPatsManager, repositoryWatchManager, buildProperties, pluginAccessor, i18n, globalSettingsManager);
        this.userFrontendSettingsManager = userFrontendSettingsManager;
    }

    @Override
    public String doExecute() throws Exception {
        String result = super.doExecute();
        // The tab preference and the web resource are only recorded for a successful execution;
        // otherwise the parent's result is returned untouched.
        if ("success".equals(result)) {
            userFrontendSettingsManager.setFrontendSettings(getGitPluginPermissionManager().getCurrentUser(),
                    FrontendKey.GITVIEWER_PAGE_SELECTED_TAB, GitViewerTab.COMMITS.getId());
            ComponentAccessor.getWebResourceManager().requireResource(buildProperties.getPluginResourceKey("block-gitviewer-page-commits"));
        }
        return result;
    }

    @Override
    @HtmlSafe
    public String getDataJson() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("showCount", SHOW_COUNT);
        // At most MAX_PAGINATION_COUNT entries are fetched, so a history of 1000 commits gives
        // totalCount 400 while one of 37 gives 37. The third argument is null here.
        int totalCount = getSingleGitManager().getLogEntriesByFilePath(getSpecifiedCommit(), getPath(), null, MAX_PAGINATION_COUNT).size();
        map.put("totalCount", totalCount);
        // Set to true whenever the count hits the cap. A history of exactly 400 entries is also
        // flagged, because the count cannot tell it apart from a longer one.
        map.put("isCountTruncated", totalCount == MAX_PAGINATION_COUNT);

        try {
            // A serialization failure is logged and null is returned, so the page gets no count
            // data.
            return new ObjectMapperWithEscapes().writeValueAsString(map);
        } catch (Exception e) {
            log.error("Can't serialize count data to Json. ", e);
            return null;
        }
    }

    @Override
    public String getNavigationContext() {
        return "commits";
    }

    @Override
    public String getPageTitle() {
        return getI18nHelper().getText("git-plugin-viewer.commits.title");
    }

}
