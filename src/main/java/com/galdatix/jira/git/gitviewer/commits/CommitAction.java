/*
 * Builds the page for a single commit. doExecute first runs the parent's execution and continues
 * only if that returns "success". It then loads the commit's diff, turns it into the revision data
 * shown on the page, collects stored review comments into a conversation map, and finds the id of
 * the previous commit. The getters the page calls afterwards (getFiles, isTruncated,
 * getConversation, getCommitData, getPrevCommitId) only read the fields that doExecute filled.
 * Until a successful doExecute has run, diffResult and conversationsMap stay null. The project
 * list is looked up on first use and then reused for the rest of the action's life.
 */
package com.galdatix.jira.git.gitviewer.commits;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.alnodex.common.git.diff.bean.CodeLine;
import com.alnodex.common.git.diff.bean.DiffResult;
import com.alnodex.common.git.diff.bean.SourceFile;
import com.galdatix.jira.git.BuildProperties;
import com.galdatix.jira.git.GitPluginPermissionManager;
import com.galdatix.jira.git.action.diff.DiffCommitsSupport;
import com.galdatix.jira.git.comments.CommentData;
import com.galdatix.jira.git.comments.ConversationsMap;
import com.galdatix.jira.git.comments.ReviewManager;
import com.galdatix.jira.git.gitmanager.MultipleGitRepositoryManager;
import com.galdatix.jira.git.gitviewer.RepoPageAction;
import com.galdatix.jira.git.gitviewer.management.FavouritesRepoManager;
import com.galdatix.jira.git.gitviewer.management.UserPatsManager;
import com.galdatix.jira.git.gitviewer.menu.UserRepoHistoryManager;
import com.galdatix.jira.git.globalsettings.GlobalSettingsManager;
import com.galdatix.jira.git.issuetabpanels.ChangesHelper;
import com.galdatix.jira.git.issuetabpanels.changes.RevisionData;
import com.galdatix.jira.git.notifications.RepositoryWatchManager;
import com.galdatix.jira.git.revisions.GitPluginIndexManager;
import com.galdatix.jira.git.revisions.RevisionIndexer;
import com.galdatix.jira.git.revisions.RevisionInfo;
import com.galdatix.jira.git.users.GitJiraUsersUtil;
import com.galdatix.jira.git.utils.UrlManager;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.jgit.revwalk.RevCommit;

public class CommitAction extends RepoPageAction implements DiffCommitsSupport {

    private final ChangesHelper changesHelper;
    private final GitPluginIndexManager indexManager;
    private final RevisionIndexer revisionIndexer;
    private final UrlManager urlManager;
    private final ReviewManager reviewManager;

    /**
     * State filled by a successful doExecute and only read by the getters below.
     */
    private RevisionData commitData;
    private DiffResult diffResult;
    private String prevCommitId;
    private ConversationsMap conversationsMap;
    /**
     * Cache for getProjects: null until the first call, then reused.
     */
    private Collection<Project> projects;

    public CommitAction(PluginLicenseManager licenseManager, MultipleGitRepositoryManager multipleGitRepositoryManager, GitPluginPermissionManager permissionManager, UserRepoHistoryManager userRepoHistoryManager,
                        ChangesHelper changesHelper, GitPluginIndexManager indexManager,
                        RevisionIndexer revisionIndexer, FavouritesRepoManager favouritesRepoManager, UserPatsManager userPatsManager, GitJiraUsersUtil gitJiraUsersUtil, RepositoryWatchManager repositoryWatchManager, BuildProperties buildProperties, PluginAccessor pluginAccessor, UrlManager urlManager, I18nHelper i18n, ReviewManager reviewManager, GlobalSettingsManager globalSettingsManager) {
        super(licenseManager, multipleGitRepositoryManager, permissionManager, userRepoHistoryManager, gitJiraUsersUtil, favouritesRepoManager, userPatsManager, repositoryWatchManager, buildProperties, pluginAccessor, i18n, globalSettingsManager);
        this.changesHelper = changesHelper;
        this.indexManager = indexManager;
        this.revisionIndexer = revisionIndexer;
        this.urlManager = urlManager;
        this.reviewManager = reviewManager;
    }

    @Override
    public String doExecute() throws Exception {
        String result = super.doExecute();
        // Any result other than "success" (for example an error view from the parent) is passed
        // back unchanged, and no commit data is loaded.
        if (!"success".equals(result)) {
            return result;
        }

        RevCommit commit = getSpecifiedCommit();

        // One diff result serves three purposes: it is the input for the revision info, the file
        // list returned by getFiles, and the answer for isTruncated.
        diffResult = getSingleGitManager().getDiffsForRevision(commit.name(), 1000000L);
        RevisionInfo revisionInfo = changesHelper.getRevisionInfo(getRepoId(), commit.name(), diffResult, indexManager);
        // The indexed revision info for this repository and commit id is converted into the
        // RevisionData object that getCommitData exposes to the page.
        commitData = changesHelper.buildGitRevisionData(revisionInfo, getMultipleRepoManager(), revisionIndexer, urlManager);
        conversationsMap = buildConversationMap(commit);

        // The first entry returned by this log query becomes the previous commit id.
        Iterator<RevCommit> prevCommitIter = getSingleGitManager().getLogEntriesByFilePath(commit, null, 1, 1).iterator();
        // If the query returns no entry, the commit's own id is used instead, so prevCommitId is
        // still set after a successful doExecute.
        prevCommitId = (prevCommitIter.hasNext()) ? prevCommitIter.next().getName() : commit.getName();

        return result;
    }

    @Override
    public String getPageTitle() {
        return getI18nHelper().getText("git-plugin-viewer.single-commit.title");
    }

    @Override
    public String getCurrentCommitId() {
        // Resolved from getSpecifiedCommit on every call rather than read from a stored field.
        return getSpecifiedCommit().getName();
    }

    /**
     * Passes the current repository and commit to the parent's three-argument overload, so callers
     * only supply the file path.
     */
    public int getFileLinesCount(String filePath) {
        return super.getFileLinesCount(getRepoId(), getCurrentCommitId(), filePath);
    }

    @Override
    public String getPrevCommitId() {
        return prevCommitId;
    }

    public boolean isGitViewerEnabled() {
        return getSingleGitManager().isGitViewerEnabled();
    }

    public boolean isSourcesDiffViewEnabled() {
        return getSingleGitManager().isSourcesDiffViewEnabled();
    }

    @Override
    public List<CommentData> getConversation(SourceFile file, CodeLine codeLine, String commitId) {
        // Needs the map built in doExecute. Comments are looked up by file, code line and commit
        // id together.
        return conversationsMap.getConversation(file, codeLine, commitId);
    }

    @Override
    public List<SourceFile> getFiles() {
        return diffResult.getDiff();
    }

    public boolean isTruncated(){
        return diffResult.isTruncated();
    }

    public String getFormattedCodeHtml(CodeLine codeLine) {
        return changesHelper.getFormattedCodeHtml(codeLine);
    }

    /**
     * Escapes the raw code for HTML, so "a<b" becomes "a&lt;b". A null or empty result is replaced
     * by a single space so the rendered line is never empty.
     */
    public String getShortFormattedCodeHtml(CodeLine codeLine) {
        String code = StringEscapeUtils.escapeHtml(codeLine.getCode());
        return StringUtils.isEmpty(code) ? " " : code;
    }

    public RevisionData getCommitData() {
        return commitData;
    }

    public Collection<Project> getProjects() {
        // Computed once with the current user's read access and then kept for later calls.
        if (projects == null) {
            projects = getGitPluginPermissionManager().getProjectsWithReadAccess(gitPluginPermissionManager.getCurrentUser());
        }
        return projects;
    }

    @HtmlSafe
    public String getProjectsJson(){
        return changesHelper.getProjectsJson(getProjects());
    }

    // ========================================================================
    //                             Code comments
    // ========================================================================

    @Override
    public boolean getAllowComments() {
        // Inline comments are offered exactly when code comments are enabled.
        return isEnabledCodeComments();
    }

    /**
     * Fetches all review comments stored for this commit id and has the builder group them into
     * conversations keyed by file, line and commit.
     */
    private ConversationsMap buildConversationMap(RevCommit commit) {
        Collection<CommentData> comments = reviewManager.findCommentsByRevision(commit.getName());
        return new ConversationsMap.Builder(changesHelper, commit.getName(), gitJiraUsersUtil).build(comments);
    }

}
