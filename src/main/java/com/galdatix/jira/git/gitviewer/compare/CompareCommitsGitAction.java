/*
 * Lists the commits that separate a base ref from a compared ref. doExecute runs the shared
 * compare flow from the superclass, and only when that returns "success" does it do three things:
 * store the tab as the user's selected Git viewer tab, collect the revisions between the base
 * commit and the specified commit, and turn them into issue actions for the single current
 * repository. The revisions feed the issue count and the actions feed the commit list and count,
 * so these getters depend on a successful doExecute.
 */
package com.galdatix.jira.git.gitviewer.compare;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.plugin.issuetabpanel.IssueAction;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.galdatix.jira.git.BuildProperties;
import com.galdatix.jira.git.GitPluginPermissionManager;
import com.galdatix.jira.git.comments.ReviewManager;
import com.galdatix.jira.git.gitmanager.MultipleGitRepositoryManager;
import com.galdatix.jira.git.gitmanager.SingleGitManager;
import com.galdatix.jira.git.gitviewer.GitViewerTab;
import com.galdatix.jira.git.gitviewer.management.FavouritesRepoManager;
import com.galdatix.jira.git.gitviewer.management.UserPatsManager;
import com.galdatix.jira.git.gitviewer.menu.UserRepoHistoryManager;
import com.galdatix.jira.git.globalsettings.GlobalSettingsManager;
import com.galdatix.jira.git.issuetabpanels.ChangesHelper;
import com.galdatix.jira.git.notifications.RepositoryWatchManager;
import com.galdatix.jira.git.revisions.GitPluginIndexManager;
import com.galdatix.jira.git.revisions.RevisionIndexer;
import com.galdatix.jira.git.revisions.RevisionInfo;
import com.galdatix.jira.git.users.GitJiraUsersUtil;
import com.galdatix.jira.git.users.frontendsettings.FrontendKey;
import com.galdatix.jira.git.users.frontendsettings.UserFrontendSettingsManager;

import java.util.Collections;
import java.util.List;

public class CompareCommitsGitAction extends AbstractCompareGitAction {

    /**
     * Alias of the commits tab. getCompareMode reports it to the shared compare flow.
     */
    private final static String ALIAS = GitViewerTab.COMPARE_COMMITS.getAlias();

    public CompareCommitsGitAction(
        PluginLicenseManager pluginLicenseManager,
        MultipleGitRepositoryManager multipleGitRepositoryManager,
        GitPluginIndexManager gitPluginIndexManager,
        RevisionIndexer revisionIndexer,
        GitPluginPermissionManager gitPluginPermissionManager,
        TimeZoneManager timeZoneManager, ChangesHelper changesHelper,
        GitJiraUsersUtil gitJiraUsersUtil, UserFrontendSettingsManager userFrontendSettingsManager,
        UserPatsManager gitPluginPatsManager, UserRepoHistoryManager userRepoHistoryManager, ReviewManager reviewManager,
        FavouritesRepoManager favouritesRepoManager, RepositoryWatchManager repositoryWatchManager,
        BuildProperties buildProperties, PluginAccessor pluginAccessor, IssueService issueService,
        final SearchService searchService, final I18nHelper i18n, final GlobalSettingsManager globalSettingsManager) {

        super(pluginLicenseManager, multipleGitRepositoryManager, gitPluginIndexManager,
                 gitPluginPermissionManager, timeZoneManager, changesHelper,
                gitJiraUsersUtil, userFrontendSettingsManager, userRepoHistoryManager, reviewManager,
                favouritesRepoManager, gitPluginPatsManager, repositoryWatchManager, buildProperties, pluginAccessor,
                issueService, searchService, i18n, globalSettingsManager);

        this.gitPluginIndexManager = gitPluginIndexManager;
        this.revisionIndexer = revisionIndexer;
        // Built here rather than injected. It counts the issues referenced by the collected
        // revisions.
        issueInfoProvider = new IssueInfoProvider(searchService, gitJiraUsersUtil, i18n);

    }

    @Override
    public String doExecute() throws Exception {
        String result = super.doExecute();
        // Any other result, such as a validation failure, leaves revisions and commits null.
        if ("success".equals(result)) {
            getUserFrontendSettingsManager().setFrontendSettings(
                    getGitPluginPermissionManager().getCurrentUser(),
                    FrontendKey.GITVIEWER_PAGE_SELECTED_TAB,
                    GitViewerTab.COMPARE_COMMITS.getId());
            // Revisions are collected from the base commit to the specified commit that the
            // superclass resolved.
            revisions = getRevisions(getBaseCommit(), getSpecifiedCommit());
            SingleGitManager repository = (SingleGitManager) multipleRepoManager.getGitManager(getRepoId());
            // The null arguments pass nothing for those parameters of buildGitRevisionActions, and
            // the repository list contains only the current repository.
            commits = changesHelper.buildGitRevisionActions(gitPluginIndexManager,
                    revisionIndexer, null, revisions, null, Collections.singletonList(repository));
        }
        return result;
    }

    @Override
    public int getIssuesCount() {
        // The count comes back as a long and is narrowed to int, scoped to what the current user
        // can see.
        return (int) issueInfoProvider.countIssues(gitPluginPermissionManager.getCurrentUser(), revisions);
    }

    List<RevisionInfo> getRevisions() {
        return revisions;
    }

    public List<IssueAction> getCommits() {
        return commits;
    }

    @Override
    public int getCommitCount() {
        // Depends on doExecute having succeeded, because commits is only assigned on success.
        return commits.size();
    }

    @Override
    protected String getCompareMode() {
        return ALIAS;
    }

    @Override
    public String getContentClass() {
        // CSS class that the view puts on the content block of the commits tab.
        return "gp-compare-content-commits";
    }


    private final GitPluginIndexManager gitPluginIndexManager;

    private final RevisionIndexer revisionIndexer;

    private final IssueInfoProvider issueInfoProvider;

    /**
     * One issue action per revision, in the order buildGitRevisionActions returns them.
     */
    private List<IssueAction> commits;

    private List<RevisionInfo> revisions;
}
