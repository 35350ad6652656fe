/*
 * Shows the file diff of a comparison as it stands on the compared side since it split from the
 * base. After the shared compare flow succeeds, doExecute stores the selected tab and finds the
 * merge base of the specified commit and the base commit. It then diffs the merge base against the
 * specified commit, caps the file list, and builds a map of review comments. Without a merge base
 * it sets a flag and returns with no files. The DiffCommitsSupport methods serve the view the
 * files, the conversation per line and the commit ids on each side. Comments come from the
 * attached pull request, when there is one.
 */
package com.galdatix.jira.git.gitviewer.compare;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.alnodex.common.git.diff.bean.CodeLine;
import com.alnodex.common.git.diff.bean.SourceFile;
import com.google.common.collect.Iterables;
import com.galdatix.jira.git.BuildProperties;
import com.galdatix.jira.git.GitPluginPermissionManager;
import com.galdatix.jira.git.action.diff.DiffCommitsSupport;
import com.galdatix.jira.git.ao.model.PullRequestEntryV2;
import com.galdatix.jira.git.comments.CommentData;
import com.galdatix.jira.git.comments.ConversationsMap;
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
import com.galdatix.jira.git.users.GitJiraUsersUtil;
import com.galdatix.jira.git.users.frontendsettings.FrontendKey;
import com.galdatix.jira.git.users.frontendsettings.UserFrontendSettingsManager;

import java.util.Collection;
import java.util.List;

import org.eclipse.jgit.revwalk.RevCommit;

public class CompareDiffGitAction extends AbstractCompareGitAction implements DiffCommitsSupport {

    /**
     * Upper limit on rendered files. Anything beyond it is dropped and flagged through
     * isTruncated.
     */
    private static final int MAX_FILES_TO_RENDER = 300;

    private final static String ALIAS = GitViewerTab.COMPARE_DIFF.getAlias();

    public CompareDiffGitAction(
        PluginLicenseManager pluginLicenseManager,
        MultipleGitRepositoryManager multipleGitRepositoryManager,
        GitPluginIndexManager gitPluginIndexManager,
        GitPluginPermissionManager gitPluginPermissionManager,
        TimeZoneManager timeZoneManager, ChangesHelper changesHelper,
        GitJiraUsersUtil gitJiraUsersUtil, UserFrontendSettingsManager userFrontendSettingsManager,
        UserRepoHistoryManager userRepoHistoryManager, ReviewManager reviewManager,
        FavouritesRepoManager favouritesRepoManager, UserPatsManager userPatsManager,
        RepositoryWatchManager repositoryWatchManager, BuildProperties buildProperties,
        PluginAccessor pluginAccessor, IssueService issueService, final SearchService searchService,
        final I18nHelper i18n, final GlobalSettingsManager globalSettingsManager) {
        super(pluginLicenseManager, multipleGitRepositoryManager, gitPluginIndexManager,
                gitPluginPermissionManager, timeZoneManager, changesHelper, gitJiraUsersUtil, userFrontendSettingsManager,
                userRepoHistoryManager, reviewManager, favouritesRepoManager, userPatsManager, repositoryWatchManager,
                buildProperties, pluginAccessor, issueService, searchService, i18n, globalSettingsManager);
    }

    @Override
    public String doExecute() throws Exception {
        String result = super.doExecute();
        if ("success".equals(result)) {
            SingleGitManager singleGitManager = getSingleGitManager();

            getUserFrontendSettingsManager().setFrontendSettings(getGitPluginPermissionManager().getCurrentUser(), FrontendKey.GITVIEWER_PAGE_SELECTED_TAB, GitViewerTab.COMPARE_DIFF.getId());
            // The merge base is used, not the base commit itself, so changes made only on the base
            // side after the split do not show up in the diff.
            RevCommit mergeBase = singleGitManager.getMergeBase(getSpecifiedCommit().getName(), getBaseCommit().getName());
            // Unrelated histories have no common ancestor. The view is told through the flag, and
            // sourceFiles and conversationsMap stay unset.
            if (null == mergeBase) {
                setHasMergeBase(false);
                return result;
            }
            sourceFiles = singleGitManager.getDiffsForRevisions(mergeBase.getName(), getSpecifiedCommit().getName()).getDiff();
            if (sourceFiles.size() > MAX_FILES_TO_RENDER) {
                // Example: a diff of 450 files keeps files 0 to 299 and sets truncated to true. A
                // diff of exactly 300 files is kept whole.
                this.sourceFiles = sourceFiles.subList(0, MAX_FILES_TO_RENDER);
                this.truncated = true;
            }
            // Built after the files, and only on success. getConversation depends on it being set.
            conversationsMap = buildConversationMap();
        }
        return result;
    }

    @Override
    public List<SourceFile> getFiles() throws Exception {
        return sourceFiles;
    }

    @Override
    public List<CommentData> getConversation(SourceFile file, CodeLine line, String commitId) {
        return conversationsMap.getConversation(file, line, commitId);
    }

    protected ConversationsMap buildConversationMap() throws Exception {
        // Comments are tied to the specified commit's id. Without a pull request an empty map is
        // used, so lookups still work.
        if (getPullRequestData() != null) {
            Collection<CommentData> comments = reviewManager.findCommentsByPullRequest(getPullRequestData());
            return new ConversationsMap.Builder(
                    changesHelper,
                    getSpecifiedCommit().getName(),
                    gitJiraUsersUtil).build(comments);
        }
        return new ConversationsMap.BuilderEmpty().build();
    }


    @Override
    public int getCommitCount() {
        // Unlike the diff, this counts every commit given by getDiffCommits between the base and
        // the specified commit. It is counted again on each call.
        return Iterables.size(getSingleGitManager().getDiffCommits(getBaseCommit(), getSpecifiedCommit()));
    }

    public String getFormattedCodeHtml(CodeLine codeLine) {
        return changesHelper.getFormattedCodeHtml(codeLine);
    }

    @Override
    public String getContentClass() {
        return "gp-compare-content-diff";
    }

    @Override
    public String getCurrentCommitId() {
        return getSpecifiedCommit().getName();
    }

    @Override
    public String getPrevCommitId() {
        return getBaseCommit().getName();
    }

    @Override
    public boolean isGitViewerEnabled() {
        return getSingleGitManager().isGitViewerEnabled();
    }

    @Override
    public boolean getAllowComments() {
        // Because && binds tighter than ||, comments are allowed when the attached pull request is
        // OPEN, or whenever code comments are enabled, even with no pull request.
        return (getPullRequestData() != null) && getPullRequestData().getState() == PullRequestEntryV2.State.OPEN || isEnabledCodeComments();
    }

    public boolean isTruncated() {
        return truncated;
    }

    @Override
    public boolean isEmptyDiff() {
        // The diff counts as empty when the superclass says so, or when the merge-base diff
        // produced no files.
        return super.isEmptyDiff() || sourceFiles.isEmpty();
    }

    @Override
    protected String getCompareMode() {
        return ALIAS;
    }

    /**
     * Holds at most MAX_FILES_TO_RENDER entries after doExecute.
     */
    private List<SourceFile> sourceFiles;
    private ConversationsMap conversationsMap;
    private boolean truncated;
}
