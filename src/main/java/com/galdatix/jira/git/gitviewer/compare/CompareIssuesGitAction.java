/*
 * Adds an issues view on top of the commit comparison. Once the parent comparison succeeds, the
 * commits it produced are scanned for issue keys and the matching issues are looked up through
 * IssueInfoProvider. A JQL query listing those issues is kept so the page can link to a full issue
 * search. The issue list, its count, its JSON form and the search link are read by the view after
 * doExecute, so they only hold results once that call has returned success. Before that the list
 * is empty and the query is null. A successful run also stores this tab as the user's last
 * selected viewer tab.
 */
package com.galdatix.jira.git.gitviewer.compare;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.google.common.annotations.VisibleForTesting;
import com.galdatix.jira.git.BuildProperties;
import com.galdatix.jira.git.GitPluginPermissionManager;
import com.galdatix.jira.git.comments.ReviewManager;
import com.galdatix.jira.git.gitmanager.MultipleGitRepositoryManager;
import com.galdatix.jira.git.gitviewer.GitViewerTab;
import com.galdatix.jira.git.gitviewer.management.FavouritesRepoManager;
import com.galdatix.jira.git.gitviewer.management.UserPatsManager;
import com.galdatix.jira.git.gitviewer.menu.UserRepoHistoryManager;
import com.galdatix.jira.git.globalsettings.GlobalSettingsManager;
import com.galdatix.jira.git.issuetabpanels.ChangesHelper;
import com.galdatix.jira.git.notifications.RepositoryWatchManager;
import com.galdatix.jira.git.revisions.GitPluginIndexManager;
import com.galdatix.jira.git.revisions.RevisionIndexer;
import com.galdatix.jira.git.users.GitJiraUsersUtil;
import com.galdatix.jira.git.users.frontendsettings.FrontendKey;
import com.galdatix.jira.git.users.frontendsettings.UserFrontendSettingsManager;
import com.galdatix.jira.git.utils.I18nHelperVmWrapper;
import com.galdatix.jira.git.utils.UrlManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CompareIssuesGitAction extends CompareCommitsGitAction {

    /**
     * Compare mode handed to the parent through getCompareMode.
     */
    private static final String ALIAS = GitViewerTab.COMPARE_ISSUES.getAlias();
    /**
     * Path appended to the Jira base URL; the encoded query follows the equals sign.
     */
    private static final String SEARCH_PATH = "/issues/?jql=";

    private final UrlManager urlManager; 
    private final I18nHelper i18n;
    private final IssueInfoProvider issueInfoProvider;
    /**
     * Starts empty so the count and JSON getters still work when doExecute fails or is never
     * reached.
     */
    private List<IssueInfoProvider.IssueInfo> issues = new ArrayList<IssueInfoProvider.IssueInfo>();
    private String jql;

    public CompareIssuesGitAction(PluginLicenseManager licenseManager,
            MultipleGitRepositoryManager multipleGitRepositoryManager,
            GitPluginIndexManager gitPluginIndexManager, RevisionIndexer revisionIndexer,
            GitPluginPermissionManager gitPluginPermissionManager, TimeZoneManager timeZoneManager,
            ChangesHelper changesHelper, GitJiraUsersUtil gitJiraUsersUtil, UserFrontendSettingsManager userFrontendSettingsManager,
            UserRepoHistoryManager userRepoHistoryManager, ReviewManager reviewManager,
            FavouritesRepoManager favouritesRepoManager, UserPatsManager userPatsManager,
            RepositoryWatchManager repositoryWatchManager, BuildProperties buildProperties,
            PluginAccessor pluginAccessor, IssueService issueService, I18nHelper i18n, SearchService searchService, UrlManager urlManager, GlobalSettingsManager globalSettingsManager) {
        super(licenseManager, multipleGitRepositoryManager, gitPluginIndexManager, revisionIndexer, gitPluginPermissionManager,
                timeZoneManager, changesHelper, gitJiraUsersUtil, userFrontendSettingsManager, userPatsManager, userRepoHistoryManager,
                reviewManager, favouritesRepoManager, repositoryWatchManager, buildProperties, pluginAccessor, issueService, searchService, i18n, globalSettingsManager);
        this.urlManager = urlManager;
        this.i18n = i18n;
        // The provider is built here rather than injected, and it shares the action's search
        // service, user helper and i18n helper.
        issueInfoProvider = new IssueInfoProvider(searchService, gitJiraUsersUtil, i18n);
    }

    @Override
    public String doExecute() throws Exception {
        // The parent performs the commit comparison, and getRevisions below depends on what it
        // loaded, so it must run first.
        final String result = super.doExecute();

        if ("success".equals(result)) {
            // Issues are searched as the current user, using the keys found in the compared
            // revisions' messages and notes.
            issues = issueInfoProvider.findIssues(getGitPluginPermissionManager().getCurrentUser(), getRevisions());
            jql = generateJql(issues);

            getUserFrontendSettingsManager()
                    .setFrontendSettings(getGitPluginPermissionManager().getCurrentUser(),
                            FrontendKey.GITVIEWER_PAGE_SELECTED_TAB, GitViewerTab.COMPARE_ISSUES.getId());
        }
        return result;
    }

    @VisibleForTesting
    public List<IssueInfoProvider.IssueInfo> getIssues() {
        return issues;
    }

    @Override
    public int getIssuesCount() {
        return issues.size();
    }

    /**
     * HtmlSafe tells the Velocity renderer not to escape this JSON, so the template receives
     * exactly what getObjectJson produced.
     */
    @HtmlSafe
    @VisibleForTesting
    public String getIssuesInfoJson() {
        return getObjectJson(issues);
    }

    public String getUserFrontendSettings() {
        return getUserFrontendSettingsManager()
                .getFrontendSettings(getGitPluginPermissionManager().getCurrentUser(),FrontendKey.GITVIEWER_PAGE_COMPARE__ISSUES_LIST);
    }

    /**
     * A new wrapper around the same helper is made on each call.
     */
    public I18nHelperVmWrapper getI18n() {
        return new I18nHelperVmWrapper(i18n);
    }

    @VisibleForTesting
    public String getJql() {
        return jql;
    }

    /**
     * Needs jql to have been set by a successful doExecute. URLEncoder uses form encoding, so
     * spaces become plus signs: the query issuekey in (A-1) becomes issuekey+in+%28A-1%29, placed
     * after the base URL and /issues/?jql=.
     */
    public String getJqlLink() throws UnsupportedEncodingException {
        return String.format("%s%s%s", urlManager.getJiraBaseUrl(), SEARCH_PATH, URLEncoder.encode(jql, "utf-8"));
    }

    @Override
    protected String getCompareMode() {
        return ALIAS;
    }

    /**
     * Each key is appended with a trailing comma, then the last character is cut off and the
     * closing bracket and ordering are added. For ABC-1 and ABC-2 the builder holds issuekey in
     * (ABC-1,ABC-2, and the result is issuekey in (ABC-1,ABC-2) order by issuekey asc.
     */
    protected String generateJql(Collection<IssueInfoProvider.IssueInfo> issues) {
        StringBuilder stringBuilder = new StringBuilder("issuekey in (");
        for (IssueInfoProvider.IssueInfo issue : issues) {
            stringBuilder.append(issue.getIssueKey()).append(",");
        }
        String resultJql = stringBuilder.toString();
        resultJql = resultJql.substring(0, (resultJql.length() - 1)) + ") order by issuekey asc";

        return resultJql;
    }
}
