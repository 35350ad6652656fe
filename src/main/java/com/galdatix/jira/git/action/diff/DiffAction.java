/*
 * Renders a code diff for one commit, for two revisions, or for a pull request, optionally
 * narrowed to a single file path. doExecute first resolves a pull request into a repository and
 * revisions, then checks access and repository state, rejects diffs over a changed-line limit,
 * picks the previous revision and builds the code-comment map. The diff is computed once by a lazy
 * initializer that both the line check and the view read. For two revisions the left side is their
 * merge base, cached and shared by the file diff and the comment lookup.
 */
package com.galdatix.jira.git.action.diff;

import com.atlassian.jira.project.Project;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.alnodex.common.git.diff.DiffUtils;
import com.alnodex.common.git.diff.bean.CodeLine;
import com.alnodex.common.git.diff.bean.DiffResult;
import com.alnodex.common.git.diff.bean.HasLineCounts;
import com.alnodex.common.git.diff.bean.SimpleLineCounts;
import com.alnodex.common.git.diff.bean.SourceFile;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Throwables;
import com.google.common.collect.Collections2;
import com.galdatix.jira.git.BuildProperties;
import com.galdatix.jira.git.GitPluginPermissionManager;
import com.galdatix.jira.git.action.GitActionSupport;
import com.galdatix.jira.git.ao.model.PullRequestEntryV2;
import com.galdatix.jira.git.comments.CommentData;
import com.galdatix.jira.git.comments.ConversationsMap;
import com.galdatix.jira.git.comments.OperationsStatusData;
import com.galdatix.jira.git.comments.PullRequestData;
import com.galdatix.jira.git.comments.PullRequestInfoData;
import com.galdatix.jira.git.comments.ReviewManager;
import com.galdatix.jira.git.diff.ErrorDiffResult;
import com.galdatix.jira.git.exception.internal.InactiveRepositoryException;
import com.galdatix.jira.git.gitmanager.MultipleGitRepositoryManager;
import com.galdatix.jira.git.gitmanager.SingleGitManager;
import com.galdatix.jira.git.globalsettings.GlobalSettingsManager;
import com.galdatix.jira.git.issuetabpanels.ChangesHelper;
import com.galdatix.jira.git.users.GitJiraUsersUtil;
import com.galdatix.jira.git.utils.UrlManager;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.concurrent.ConcurrentException;
import org.apache.commons.lang3.concurrent.LazyInitializer;
import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.jgit.revwalk.RevCommit;

public class DiffAction extends GitActionSupport implements DiffCommitsSupport {

    public static final long MAX_DIFF_SIZE = 1000000;
    /**
     * Upper bound on added plus deleted plus changed lines across all text files; a larger diff
     * ends in an error.
     */
    public static final int LINE_COUNT_LIMIT = 20000;
    /**
     * A single-file diff with more total lines than this is flagged as a likely external library.
     */
    public static final int MAX_LINES_IN_A_FILE_DIFF = 1500;

    // library is considered minified if the byte size divided by number of lines exceeds this value
    private static final int MINIFIED_LIBRARY_ZIP_FACTOR = 500;
    
    /**
     * Sentinel compared by identity (==); new String makes it a distinct instance, so a real
     * commit id can never be mistaken for it.
     */
    private static final String NONE_MERGE_BASE =  new String ("none merge base was found");

    /**
     * Maps a commit to its id string, used to turn the commits between the merge base and
     * revisionB into ids for the comment lookup.
     */
    private static final Function<RevCommit, String> GET_COMMIT_ID = new Function<RevCommit, String>() {
        @Override
        @Nullable
        public String apply(@Nullable RevCommit revCommit) {
            return revCommit.name();
        }
    };

    /**
     * revisionA and revisionB come from the request for a two-revision diff, or are set by
     * handlePullRequest; revision names a single commit, and path optionally narrows the diff to
     * one file.
     */
    private String revisionA;
    private String revisionB;
    private String revision;
    private String repoId;
    private String path;
    private Integer pullRequestId;
    
    private final ReviewManager reviewManager;
    private final ChangesHelper changesHelper;
    private final GitJiraUsersUtil gitJiraUsersUtil;
    private final GlobalSettingsManager globalSettingsManager;
    private final UrlManager urlManager;
    
    /**
     * Set in doExecute or by tests; getDiffsForFile and calculateMergeBase rely on it being set
     * before they run.
     */
    private SingleGitManager singleGitManager;

    private String prevRevision;
    /**
     * Null means not yet computed; NONE_MERGE_BASE means the revisions share no ancestor;
     * otherwise a commit id, possibly with a trailing ^.
     */
    private String mergeBaseRevision;
    private boolean isGitViewerEnabled;
    private boolean isSourcesDiffViewEnabled;
    private ConversationsMap conversationsMap;
    private Collection<Project> projects;
    private PullRequestInfoData pullRequestInfoData;
    private PullRequestData pullRequestData;


    public DiffAction(PluginLicenseManager licenseManager, MultipleGitRepositoryManager manager, 
                      GitPluginPermissionManager gitPluginPermissionManager, ReviewManager reviewManager, 
                      ChangesHelper changesHelper, GitJiraUsersUtil gitJiraUsersUtil, BuildProperties buildProperties,
                      PluginAccessor pluginAccessor, GlobalSettingsManager globalSettingsManager, UrlManager urlManager) {
        super(licenseManager, manager, gitPluginPermissionManager, buildProperties, pluginAccessor);
    	this.reviewManager = reviewManager;
        this.changesHelper = changesHelper;
        this.gitJiraUsersUtil = gitJiraUsersUtil;
        this.globalSettingsManager = globalSettingsManager;
        this.urlManager = urlManager;
    }

    @VisibleForTesting
    protected void setSingleGitManager(SingleGitManager singleGitManager) {
        this.singleGitManager = singleGitManager;
    }

    @Override
    public String doExecute() throws Exception {
        // Must run first: for a pull request it replaces repoId and the revisions that every later
        // step uses.
        if (!handlePullRequest()){
            return ERROR;
        }

        // repoId is parsed as an int here and below, so it must be a numeric string.
        if (!gitPluginPermissionManager.hasDiffAccessByRepository(Integer.parseInt(repoId),
                gitPluginPermissionManager.getCurrentUser())) {
            addErrorMessage(getText("git.error.access.denied.advice"));
            return ERROR;
        }

        singleGitManager = (SingleGitManager) getMultipleRepoManager().getGitManager(Integer.parseInt(repoId));
        if (!singleGitManager.isActive() || singleGitManager.isDisabled()) {
            addErrorMessage(getText("git.error.repository.is.not.active"));
            return ERROR;
        }

        isSourcesDiffViewEnabled = singleGitManager.isSourcesDiffViewEnabled();
        if (!Boolean.TRUE.equals(isSourcesDiffViewEnabled)) {
            addErrorMessage(getText("git.error.sources.diff.view.disabled"));
            return ERROR;
        }

        // Calling getFiles here triggers the lazy diff computation; binary files are skipped
        // because they carry no line diffs.
        HasLineCounts totalInfo = new SimpleLineCounts();
        for (final SourceFile sourceFile : getFiles()) {
            if (!sourceFile.isBinary()) {
                DiffUtils.calculateLineCounts(sourceFile.getDiffs(), totalInfo);
            }
        }
        // Example: 12000 added, 7000 deleted and 1500 changed gives 20500, over the 20000 limit,
        // so setErrorMessages replaces any earlier messages with this single one.
        final long totalChangedLines = totalInfo.getLinesAdded() + totalInfo.getLinesDeleted() + totalInfo.getLinesChanged();
        if (totalChangedLines > LINE_COUNT_LIMIT) {
            setErrorMessages(Collections.singletonList(getText("git.error.diff.lines.count.too.large",
                    LINE_COUNT_LIMIT)));
            return ERROR;
        }

        isGitViewerEnabled = singleGitManager.isGitViewerEnabled();

        // With both revisions the left side is revisionA; otherwise it is the first entry
        // getLogEntriesByFilePath returns for path from the current commit, or the current commit
        // itself when that returns nothing.
        if (StringUtils.isNotEmpty(getRevisionA()) && StringUtils.isNotEmpty(getRevisionB())) {
            prevRevision = getRevisionA();
        } else {
            RevCommit currentCommit = singleGitManager.getLogEntry(getRevision());
            Iterator<RevCommit> prevCommitIter = singleGitManager.getLogEntriesByFilePath(currentCommit, path, 1, 1).iterator();
            prevRevision = (prevCommitIter.hasNext() ? prevCommitIter.next() : currentCommit).getName();
        }

        // Built after the revisions are settled, because the comment lookup depends on revision,
        // revisionA and revisionB.
        conversationsMap = buildConversationMap();

        return super.doExecute();
    }

    public int getFileLinesCount(final String filePath) {
        return super.getFileLinesCount(Integer.parseInt(getRepoId()), getCurrentCommitId(), filePath);
    }

    @Override
    public List<CommentData> getConversation(final SourceFile file, CodeLine codeLine, final String commitId) {
        return conversationsMap.getConversation(file, codeLine, commitId);
    }

    @Override
    public String getPrevCommitId() {
        return prevRevision;
    }

    @Override
    public String getCurrentCommitId() {
        // A single-commit revision takes precedence; for two-revision and pull-request diffs
        // revision is null, so revisionB is used.
        return revision != null ? revision : revisionB;
    }

    @Override
    public boolean isGitViewerEnabled() {
        return isGitViewerEnabled;
    }

    @Override
    public boolean isSourcesDiffViewEnabled() {
        return isSourcesDiffViewEnabled;
    }

    public String getRevision() {
        return revision;
    }

    public void setRevision(final String revision) {
        this.revision = revision;
    }

    public String getRepoId() {
        return repoId;
    }

    public void setRepoId(final String repoId) {
        this.repoId = repoId;
    }

    public String getPath() {
        return path;
    }

    public void setPath(final String path) {
        this.path = path;
    }

    @Override
    public List<SourceFile> getFiles() throws Exception {
        return getDiffResult().getDiff();
    }
    
    public Collection<Project> getProjects() {
        // Cached after the first call, so repeated view lookups query permissions once per action
        // instance.
        if (projects == null) {
            projects = getGitPluginPermissionManager().getProjectsWithReadAccess(gitPluginPermissionManager.getCurrentUser());
        }
        return projects;
    }

    @HtmlSafe
    public String getProjectsJson() {
        return changesHelper.getProjectsJson(getProjects());
    }
    
    public boolean getAllowComments() {
        // Comments are allowed on an open pull request, or anywhere when code comments are enabled
        // globally.
        return (pullRequestData != null && pullRequestData.getState() == PullRequestEntryV2.State.OPEN) ||
                globalSettingsManager.getEnabledCodeComments();
    }

    public String getFormattedCodeHtml(final CodeLine codeLine) {
        return changesHelper.getFormattedCodeHtml(codeLine);
    }

    public String getShortFormattedCodeHtml(final CodeLine codeLine) {
    	String code = StringEscapeUtils.escapeHtml(codeLine.getCode());
    	// An empty or null code line yields a single space instead of an empty string.
    	return org.apache.commons.lang.StringUtils.isEmpty(code) ? " " : code;
    }

    public String getRevisionA() {
        return revisionA;
    }

    public void setRevisionA(final String revisionA) {
        this.revisionA = revisionA;
    }

    public String getRevisionB() {
        return revisionB;
    }

    public void setRevisionB(final String revisionB) {
        this.revisionB = revisionB;
    }

    public Integer getPullRequestId() {
        return pullRequestId;
    }

    public void setPullRequestId(Integer pullRequestId) {
        this.pullRequestId = pullRequestId;
    }
    
    public PullRequestInfoData getPullRequestInfoData() {
        // Built lazily and only for a pull request; without one this returns null.
        if (null == pullRequestInfoData && null != pullRequestData) {
            OperationsStatusData statusData = reviewManager.getOperationsStatus(pullRequestData);
            pullRequestInfoData = new PullRequestInfoData(pullRequestData, statusData, null);
        }
        return pullRequestInfoData;
    }

    @HtmlSafe
    public String getPullRequestInfoJson() {
        return getObjectJson(getPullRequestInfoData());
    }

    protected ConversationsMap buildConversationMap() throws Exception {
        Collection<CommentData> comments = Collections.emptyList();
        // Comments are looked up only for a pull request or when code comments are enabled
        // globally; otherwise the list stays empty. The branches are tried in order: pull request,
        // single commit, then two revisions.
        if (pullRequestData != null || globalSettingsManager.getEnabledCodeComments()) {
        
        	if (pullRequestData != null) { //for pull-request
        		comments = reviewManager.findCommentsByPullRequest(pullRequestData);
            } else if (revision != null) { //for specific commit
                comments = reviewManager.findCommentsByRevision(revision);
            } else if (StringUtils.isNotEmpty(getRevisionA()) && StringUtils.isNotEmpty(getRevisionB()) && singleGitManager != null) { //diff of two SHAs
                // For two revisions, comments are collected from every commit between the merge
                // base and revisionB; with no merge base, or an inactive repository, there are
                // none.
                calculateMergeBase();
                if (NONE_MERGE_BASE == mergeBaseRevision){
                     comments = Collections.emptyList();
                } else {
                    try {
                        final Collection<RevCommit> gitCommits = singleGitManager.getLogEntries(mergeBaseRevision, revisionB);
                        final Collection<String> gitCommitsIds = Collections2.transform(gitCommits, GET_COMMIT_ID);
                        comments = reviewManager.findCommentsByRevisions(gitCommitsIds);
                    } catch (InactiveRepositoryException ex) {
                        comments = Collections.emptyList();
                    }
                }
            }
        }

        // With no comments an empty map is returned without computing line ranges.
        if (comments.isEmpty()) {
            return new ConversationsMap.BuilderEmpty().build();
        }

        // Maps each file path to the line ranges of its diff, so excludeOutdated can judge each
        // comment against revisionB and the ranges of its file.
        final Map<String, List<Pair<Long, Long>>> filesRange = new HashMap<String, List<Pair<Long, Long>>>();
        final List<SourceFile> sourceFiles = getDiffResult().getDiff();

        for (SourceFile sourceFile : sourceFiles) {
            filesRange.put(sourceFile.getPath(), DiffUtils.getDiffLinesRange(sourceFile.getDiffs()));
        }

        return new ConversationsMap.Builder(changesHelper, revisionB, gitJiraUsersUtil).
                build(changesHelper.excludeOutdated(comments, revisionB, filesRange));

    }

    private DiffResult getDiffsForRevision() throws Exception {
        // Looks up the repository from repoId rather than using the singleGitManager field.
        return ((SingleGitManager) getMultipleRepoManager().getGitManager(Integer.parseInt(repoId))).getDiffsForRevision(revision, null);
    }

    public DiffResult getDiffsForFile() throws Exception {
        final DiffResult result;
        // Two revisions diff the file from the merge base to revisionB; with no merge base an
        // empty DiffResult of size 0 is returned.
        if (StringUtils.isNotEmpty(getRevisionA()) && StringUtils.isNotEmpty(getRevisionB())) {
            calculateMergeBase();
            if (NONE_MERGE_BASE == mergeBaseRevision){
                return new DiffResult(true, 0, Collections.<SourceFile>emptyList());
            }
           result = singleGitManager.getDiffsForRevisionsAndFile(mergeBaseRevision, revisionB, path);
        } else {
           result = singleGitManager.getDiffsForFile(revision, path, null);
        }
        // Either test replaces the result with an error result that keeps the diff and size and
        // points to the global setting for max lines in a diff.
        if (supposeMinifiedLibrary(result) || supposeExternalLibrary(result, MAX_LINES_IN_A_FILE_DIFF)) {
            return new ErrorDiffResult(true, result.getSize(), result.getDiff(),
                    getText("git.error.diff.too.low.setting.value",
                            "Max lines in a diff",
                            urlManager.getGlobalSettingsLink())
            );
        }
        return result;
    }

    private void calculateMergeBase(){
        // Requires singleGitManager; the assert only fires when assertions are enabled.
        assert singleGitManager != null;

        // Computed once per action, so later calls from buildConversationMap or getDiffsForFile
        // reuse it.
        if (mergeBaseRevision != null){
            return;
        }

        if (StringUtils.isNotEmpty(getRevisionA()) && StringUtils.isNotEmpty(getRevisionB())) {
            final RevCommit mergeBase = singleGitManager.getMergeBase(revisionB, revisionA);
            if(null == mergeBase){
                mergeBaseRevision = NONE_MERGE_BASE;
                return;
            }
            final String base = mergeBase.name();
            // When revisionB is itself the merge base, git's ^ suffix names its first parent, so
            // the left side differs from revisionB.
            if (base.equals(revisionB)) {
                mergeBaseRevision = base + "^";
            } else {
                mergeBaseRevision = base;
            }
            return;
        }
    }

    private DiffResult getDiffResult() throws ConcurrentException {
        return lazyFilesInitializer.get();
    }

    private static boolean supposeMinifiedLibrary(final DiffResult diffResult) throws ConcurrentException {
        // Zero lines means there is no diff text and also avoids dividing by zero.
        if (diffResult.getTotalLinesCount() == 0) {
            return false;
        }
        // Integer bytes per line: 600000 bytes over 1000 lines is 600, above 500, so the result
        // counts as minified.
        return MINIFIED_LIBRARY_ZIP_FACTOR < diffResult.getSize() / diffResult.getTotalLinesCount();
    }

    private static boolean supposeExternalLibrary(final DiffResult diffResult, final Integer maxLinesFileInDiff) throws ConcurrentException {
        // For example 1501 total lines exceeds the 1500 passed by getDiffsForFile and is treated
        // as an external library.
        return maxLinesFileInDiff < diffResult.getTotalLinesCount();
    }

    private boolean handlePullRequest(){
        //if pullRequestId is set then take the repository and revisions from the pull request
        if (pullRequestId == null) {
            return true;
        }

        final PullRequestData pullRequest = reviewManager.getRequestById(pullRequestId);
        if (pullRequest == null) {
            log.warn(String.format("PullRequest does not exist, pullRequestId=%d", pullRequestId));
            addErrorMessage(getText("git.error.diff.pull.request.does.not.exist", pullRequestId));
            return false;
        }

        // The repository comes from the pull request, not from the repoId in the request.
        final SingleGitManager repo = (SingleGitManager) multipleRepoManager.getGitManager(pullRequest.getRepoId());

        // The diff shows the head of the target branch (toRef) against its merge base with the
        // head of the source branch (fromRef); revision is cleared so getCurrentCommitId returns
        // revisionB and buildConversationMap takes the pull-request branch.
        final RevCommit base = repo.getLogEntryByBranch(pullRequest.getFromRef());
        final RevCommit compare = repo.getLogEntryByBranch(pullRequest.getToRef());
    	final RevCommit mergeBase = repo.getMergeBase(compare.getName(), base.getName());
    	
    	setRepoId(Long.toString(repo.getId()));
    	setRevisionA(mergeBase.getName());
    	setRevisionB(compare.getName());
    	setRevision(null);
        pullRequestData = pullRequest;
        return true;
    }

    public UrlManager getUrlManager() {
        return urlManager;
    }

    /**
     * Computes the diff at most once per action through a commons-lang3 LazyInitializer, so
     * doExecute, getFiles and buildConversationMap share one result. Without a path it diffs the
     * whole commit in revision; with one, only that file. Checked exceptions are rethrown
     * unchecked via Throwables.propagate.
     */
    private final LazyInitializer<DiffResult> lazyFilesInitializer
        = new LazyInitializer<DiffResult>() {
            @Override
            protected DiffResult initialize() throws ConcurrentException {
                try {
                    return path == null ? getDiffsForRevision() : getDiffsForFile();
                } catch (Exception ex) {
                    throw Throwables.propagate(ex);
                }
            }
        };

}
