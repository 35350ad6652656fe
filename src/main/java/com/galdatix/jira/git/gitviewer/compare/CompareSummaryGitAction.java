/*
 * Builds the summary tab of a commit comparison. After the parent comparison succeeds, it finds
 * the merge base of the specified and base commits and walks the commits from that merge base to
 * the specified commit. It then hands them to ChangesHelper, which fills the totals and the
 * per-file, per-repository and per-developer figures held in this action's fields. Those fields
 * start empty and are only filled by a successful doExecute that finds a merge base, so otherwise
 * the view's getters return empty results. A successful run also records this tab as the user's
 * last selected viewer tab.
 */
package com.galdatix.jira.git.gitviewer.compare;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.google.common.collect.Iterables;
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
import com.galdatix.jira.git.issuetabpanels.summary.bean.ChangeInterval;
import com.galdatix.jira.git.issuetabpanels.summary.bean.DeveloperInfo;
import com.galdatix.jira.git.issuetabpanels.summary.bean.FileInfo;
import com.galdatix.jira.git.issuetabpanels.summary.bean.RepositoryInfo;
import com.galdatix.jira.git.issuetabpanels.summary.bean.TotalInfo;
import com.galdatix.jira.git.notifications.RepositoryWatchManager;
import com.galdatix.jira.git.revisions.GitPluginIndexManager;
import com.galdatix.jira.git.revisions.RevisionIndexer;
import com.galdatix.jira.git.revisions.RevisionInfo;
import com.galdatix.jira.git.users.GitJiraUsersUtil;
import com.galdatix.jira.git.users.frontendsettings.FrontendKey;
import com.galdatix.jira.git.users.frontendsettings.UserFrontendSettingsManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.eclipse.jgit.revwalk.RevCommit;

public class CompareSummaryGitAction extends AbstractCompareGitAction {

    private static final String ALIAS = GitViewerTab.COMPARE_SUMMARY.getAlias();

    /**
     * Consulted only to learn which repository is being indexed at the moment.
     */
    private final RevisionIndexer revisionIndexer;
    
    private TotalInfo totalInfo = new TotalInfo();
    /**
     * TreeMap keeps developers sorted by key, so getDevelopers returns them in that order.
     */
    private Map<String, DeveloperInfo> developers = new TreeMap<String, DeveloperInfo>();
    /**
     * Filled by buildDiffSummary; isEmptyDiff treats an empty list as an empty comparison.
     */
    private List<FileInfo> filesFinallyModified = new ArrayList<FileInfo>();
    /**
     * Keyed by repository id; this action only ever stores the current repository.
     */
    private Map<Integer, RepositoryInfo> repositories = new HashMap<Integer, RepositoryInfo>();

    public CompareSummaryGitAction(RevisionIndexer revisionIndexer, PluginLicenseManager licenseManager,
            MultipleGitRepositoryManager multipleGitRepositoryManager, GitPluginIndexManager gitPluginIndexManager,
            GitPluginPermissionManager gitPluginPermissionManager, TimeZoneManager timeZoneManager,
            ChangesHelper changesHelper, GitJiraUsersUtil gitJiraUsersUtil, UserFrontendSettingsManager userFrontendSettingsManager,
            UserPatsManager userPatsManager, UserRepoHistoryManager userRepoHistoryManager,
            ReviewManager reviewManager, FavouritesRepoManager favouritesRepoManager,
            RepositoryWatchManager repositoryWatchManager, BuildProperties buildProperties,
            PluginAccessor pluginAccessor, IssueService issueService, SearchService searchService, I18nHelper i18n, GlobalSettingsManager globalSettingsManager) {
        super(licenseManager, multipleGitRepositoryManager, gitPluginIndexManager,
                gitPluginPermissionManager, timeZoneManager, changesHelper, gitJiraUsersUtil, userFrontendSettingsManager,
                userRepoHistoryManager, reviewManager, favouritesRepoManager, userPatsManager,
                repositoryWatchManager, buildProperties, pluginAccessor, issueService, searchService, i18n, globalSettingsManager);
        this.revisionIndexer = revisionIndexer;
    }

    @Override
    public String doExecute() throws Exception {
        final String result = super.doExecute();

        if ("success".equals(result)) {
            getUserFrontendSettingsManager()
                    .setFrontendSettings(getGitPluginPermissionManager().getCurrentUser(),
                            FrontendKey.GITVIEWER_PAGE_SELECTED_TAB, GitViewerTab.COMPARE_SUMMARY.getId());

            final List<RevisionInfo> logEntries = new ArrayList<RevisionInfo>();
            // The summary is measured from the common ancestor of both commits, not from the base
            // commit itself.
            final RevCommit mergeBase = getSingleGitManager().getMergeBase(getSpecifiedCommit().getName(), getBaseCommit().getName());
            // Without a common ancestor the parent's result is still returned, but with
            // hasMergeBase false and every summary field left empty.
            if (null == mergeBase) {
                setHasMergeBase(false);
                return result;
            }
            // Earliest and latest commit dates across the walked commits, passed on to
            // buildDiffSummary; both stay null when no commits are walked.
            Date minCommitDate = null;
            Date maxCommitDate = null;
            for (RevCommit revCommit : getSingleGitManager().getDiffCommits(mergeBase, getSpecifiedCommit())) {
                Date commitDate = ChangesHelper.getCommitDate(revCommit);
                // The first commit sets both bounds. For commits at times 3, 1 and 5 the minimum
                // ends at 1 and the maximum at 5.
                if ((minCommitDate == null) || (commitDate.before(minCommitDate))) {
                    minCommitDate = commitDate;                 
                }
                if ((maxCommitDate == null) || (commitDate.after(maxCommitDate))) {
                    maxCommitDate = commitDate;
                }
                final RevisionInfo revisionInfo = new RevisionInfo();
                revisionInfo.setCommit(revCommit);
                // Each entry is tagged with the current repository id, since every commit walked
                // here comes from that one repository.
                revisionInfo.setRepositoryId(getRepoId());
                logEntries.add(revisionInfo);
            }
            // Records the merge base and the specified commit as the ends of the change interval
            // and registers a repository entry with zero commits; the count is corrected a few
            // steps below.
            final RepositoryInfo repositoryInfo = makeFixedChangeInterval(mergeBase, getSpecifiedCommit());
            // The first project returned for this repository and the current user decides both the
            // indexing check and whether source diffs are enabled.
            final Long firstProjectId = getGitPluginPermissionManager().getFirstProjectForRepository(getSingleGitManager().getId(), getGitPluginPermissionManager().getCurrentUser());
            SingleGitManager repository = (SingleGitManager) multipleRepoManager.getGitManager(getRepoId());
            repositoryInfo.setDisplayName(repository.getDisplayName());
            repositoryInfo.setLastIndexedDate(repository.getLastIndexedDate());
            // With no project the indexer is not asked, and -1 stands in as the indexing
            // repository id.
            final long currentIndexingRepoId = (firstProjectId == null) ? -1 : revisionIndexer.getCurrentIndexingRepoId();
            Set<SingleGitManager> mappedRepositories = new HashSet<SingleGitManager>(multipleRepoManager.getMappingRepositoriesForProject(firstProjectId, false));
            // Source diffs are enabled only if the repository is among those mapped to that
            // project and its own sources diff view is switched on.
            boolean isDiffEnabled = mappedRepositories.contains(repository);
            isDiffEnabled = isDiffEnabled && repository.isSourcesDiffViewEnabled();
            repositoryInfo.setIndexing(currentIndexingRepoId == getRepoId());
            repositoryInfo.setCommitsNumber(logEntries.size());
            repositories.put(getRepoId(), repositoryInfo);
            // The full diff from the merge base to the specified commit, together with the commit
            // list and date range, fills totalInfo, repositoryInfo and filesFinallyModified.
            changesHelper.buildDiffSummary(getPullRequestId(), mergeBase, logEntries, totalInfo, repositoryInfo,
                    filesFinallyModified, getSingleGitManager().getDiffsForRevisions(mergeBase.getName(), getSpecifiedCommit().getName(), true).getDiff(), isDiffEnabled,
                    minCommitDate, maxCommitDate);
            // Groups the same commits by developer into the sorted developers map.
            changesHelper.buildDevelopersSummary(logEntries, developers);
        }
        return result;
    }
    
    /**
     * Both commits are offered to mayBeSetAsFirstOrLastCommit, which decides whether each becomes
     * an end of the interval. The new entry is stored in repositories before it is returned, so
     * the caller's later changes to it show through getRepositoryInfos.
     */
    private RepositoryInfo makeFixedChangeInterval(RevCommit firstCommit, RevCommit lastCommit) {
        final ChangeInterval changeInterval = new ChangeInterval();
        changeInterval.mayBeSetAsFirstOrLastCommit(firstCommit);
        changeInterval.mayBeSetAsFirstOrLastCommit(lastCommit);
        final RepositoryInfo repoInfo = new RepositoryInfo();
        repoInfo.setRepoId(getRepoId());
        repoInfo.setChangeInterval(changeInterval);
        repoInfo.setCommitsNumber(0);
        repositories.put(getRepoId(), repoInfo);
        return repoInfo;
    }

    public TotalInfo getTotal() {
        return totalInfo;
    }

    @Override
    public int getCommitCount() {
        // Counts from the base commit rather than the merge base and walks the whole commit range
        // on every call, so it can differ from the commitsNumber set in doExecute.
        return Iterables.size(getSingleGitManager().getDiffCommits(getBaseCommit(), getSpecifiedCommit()));
    }
    
    
    public Collection<RepositoryInfo> getRepositoryInfos() {
        return repositories.values();
    }

    public Collection<DeveloperInfo> getDevelopers() {
        return developers.values();
    }

    public List<FileInfo> getFiles() {
        return filesFinallyModified;
    }

    @Override
    public String getContentClass() {
        return "gp-compare-content-summary";
    }

    @Override
    public boolean isEmptyDiff() {
        // Also reports empty when no file ends up modified, which includes runs that found no
        // merge base.
        return super.isEmptyDiff() || filesFinallyModified.isEmpty();
    }

    @Override
    protected String getCompareMode() {
        return ALIAS;
    }

}
