/*
 * Base class for the compare pages, which offer four modes: summary, commits, diff and issues.
 * Request values (base branch, base tag, pull request id, issue key) arrive through setters and go
 * into a CompareActionRequestHandler built by getActionRequestHandler. doValidation then casts the
 * inherited repoActionRequestHandler to that type, and from then on the getters return the
 * handler's resolved values rather than the raw fields. For this reason most getters, and
 * formatDate, must only be called after doValidation. The list of revisions between the base
 * commit and the compared commit is built once and cached. It feeds the issue count shown on the
 * issues badge. Subclasses supply the commit count and the compare mode.
 */
package com.galdatix.jira.git.gitviewer.compare;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.JiraDurationUtils;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.alnodex.common.git.diff.bean.CodeLine;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.galdatix.jira.git.BuildProperties;
import com.galdatix.jira.git.GitPluginPermissionManager;
import com.galdatix.jira.git.comments.PullRequestData;
import com.galdatix.jira.git.comments.PullRequestInfoData;
import com.galdatix.jira.git.comments.ReviewManager;
import com.galdatix.jira.git.gitmanager.MultipleGitRepositoryManager;
import com.galdatix.jira.git.gitviewer.GitViewerTab;
import com.galdatix.jira.git.gitviewer.HasContent;
import com.galdatix.jira.git.gitviewer.HasNavigationContext;
import com.galdatix.jira.git.gitviewer.RepoPageAction;
import com.galdatix.jira.git.gitviewer.management.FavouritesRepoManager;
import com.galdatix.jira.git.gitviewer.management.UserPatsManager;
import com.galdatix.jira.git.gitviewer.menu.UserRepoHistoryManager;
import com.galdatix.jira.git.globalsettings.GlobalSettingsManager;
import com.galdatix.jira.git.issuetabpanels.ChangesHelper;
import com.galdatix.jira.git.notifications.RepositoryWatchManager;
import com.galdatix.jira.git.revisions.GitPluginIndexManager;
import com.galdatix.jira.git.revisions.RevisionInfo;
import com.galdatix.jira.git.users.GitJiraUsersUtil;
import com.galdatix.jira.git.users.frontendsettings.UserFrontendSettingsManager;
import com.galdatix.jira.git.utils.json.ObjectMapperWithEscapes;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.revwalk.RevCommit;

import webwork.action.ServletActionContext;

public abstract class AbstractCompareGitAction extends RepoPageAction implements HasNavigationContext, HasContent {

    /**
     * Pattern with the full month name, a two-digit day, a comma and a four-digit year.
     */
    protected static final String DATE_FORMAT = "MMMMM dd',' yyyy";

    private final GitPluginIndexManager gitPluginIndexManager;
    /**
     * Raw request values set by the setters. They are only read when the request handler is built;
     * the matching getters read the handler instead.
     */
    private String baseBranchName;
    private String baseTagName;
    private Integer pullRequestId;
    private String issueKey;

    protected final ChangesHelper changesHelper;
    private SimpleDateFormat dateFormat;
    protected final ReviewManager reviewManager;

    private final UserFrontendSettingsManager userFrontendSettingsManager;
    private final TimeZoneManager timeZoneManager;

    private Collection<Project> projects;
    private final IssueService issueService;

    /**
     * Starts as true; subclasses can clear it through setHasMergeBase.
     */
    private boolean hasMergeBase = true;
    private CompareActionRequestHandler compareActionRequestHandler;
    private final IssueInfoProvider issueInfoProvider;
    /**
     * Cached on the first getRevisions call. Later calls return it whatever base and compare
     * values they pass.
     */
    private List<RevisionInfo> revisions;

    protected AbstractCompareGitAction(PluginLicenseManager licenseManager, MultipleGitRepositoryManager multipleGitRepositoryManager, GitPluginIndexManager gitPluginIndexManager, GitPluginPermissionManager gitPluginPermissionManager, TimeZoneManager timeZoneManager, ChangesHelper changesHelper, GitJiraUsersUtil gitJiraUsersUtil, UserFrontendSettingsManager userFrontendSettingsManager, UserRepoHistoryManager userRepoHistoryManager, ReviewManager reviewManager, FavouritesRepoManager favouritesRepoManager, UserPatsManager userPatsManager, RepositoryWatchManager repositoryWatchManager, BuildProperties buildProperties, PluginAccessor pluginAccessor, IssueService issueService, SearchService searchService, I18nHelper i18n, GlobalSettingsManager globalSettingsManager) {
        super(licenseManager, multipleGitRepositoryManager, gitPluginPermissionManager, userRepoHistoryManager, gitJiraUsersUtil, favouritesRepoManager, userPatsManager, repositoryWatchManager, buildProperties, pluginAccessor, i18n, globalSettingsManager);
        this.gitPluginIndexManager = gitPluginIndexManager;
        this.changesHelper = changesHelper;
        this.reviewManager = reviewManager;
        this.timeZoneManager = timeZoneManager;
        this.userFrontendSettingsManager = userFrontendSettingsManager;
        this.issueService = issueService;
        issueInfoProvider = new IssueInfoProvider(searchService, gitJiraUsersUtil, i18n);
    }

    @Override
    protected void doValidation() {
        // formatDate depends on this format, so calling formatDate before doValidation would
        // dereference null.
        initDateFormat();
        super.doValidation();
        // Assumes the parent's handler is a CompareActionRequestHandler, such as the one
        // getActionRequestHandler builds. Any other type would throw ClassCastException.
        compareActionRequestHandler = (CompareActionRequestHandler) repoActionRequestHandler;
    }

    public String doContent() throws Exception {
        // Runs validation itself. If validation leaves any error message, the result is ERROR;
        // otherwise normal execution runs.
        doValidation();

        if (!getErrorMessages().isEmpty()) {
            return ERROR;
        }

        return doExecute();
    }

    public int getIssuesCount() {
        // Counts the issues across the revisions between the base commit and the specified commit,
        // for the current user. The count is narrowed from long to int.
        return (int) issueInfoProvider.countIssues(gitPluginPermissionManager.getCurrentUser(), getRevisions(getBaseCommit(), getSpecifiedCommit()));
    }

    protected RepoActionRequestHandler getActionRequestHandler() {
        HttpServletRequest request = ServletActionContext.getRequest();

        // Uses super getters for repository, branch and tag so that it reads the parent's values
        // directly, bypassing this class's overrides, which read compareActionRequestHandler.
        // Outside a servlet request the context path is null.
        return new CompareActionRequestHandler(
                pullRequestId, baseBranchName, baseTagName, issueKey, super.getRepoId(), super.getBranchName(), super.getTagName(), getCommitId(),
                issueService, reviewManager, request == null ? null : request.getContextPath()
        );
    }

    @Override
    protected BrowseCompareLocationData createBrowseLocationData() {
        // Adds the compare details to the parent's location data. getBaseCommit() must be non-null
        // here, because name() is called on it.
        return new BrowseCompareLocationData(
                super.createBrowseLocationData(), compareActionRequestHandler.getBaseBranchName(), compareActionRequestHandler.getBaseTagName(),
                getBaseCommit().name(), compareActionRequestHandler.getPullRequestId(),
                compareActionRequestHandler.getIssueKey(), getCompareMode()
        );
    }

    public Collection<Project> getProjects() {
        if (projects == null) {
            projects = getGitPluginPermissionManager().getProjectsWithReadAccess(gitPluginPermissionManager.getCurrentUser());
        }
        return projects;
    }

    @VisibleForTesting
    public List<RevisionInfo> getRevisions(AnyObjectId base, AnyObjectId compare) {
        if (revisions == null) {
            revisions = Arrays.asList(Iterables
                    .toArray(
                            Iterables.transform(getSingleGitManager().getDiffCommits(base, compare),
                                    new Function<RevCommit, RevisionInfo>() {
                                        @Override
                                        public RevisionInfo apply(RevCommit input) {
                                            RevisionInfo revisionInfo = null;
                                            try {
                                                revisionInfo = gitPluginIndexManager.getLogEntryByRepoAndRevision(getRepoId(), input.name(), getLoggedInApplicationUser());
                                            } catch (Exception e) {
                                                log.debug("Attempted to get from index log entry " + input.name() + " with no Jira issue key", e);
                                            }

                                            // Fallback for commits not in the index: a new
                                            // RevisionInfo holding the commit, the repository id
                                            // and every branch that contains the commit.
                                            if (null == revisionInfo) {
                                                revisionInfo = new RevisionInfo();
                                                revisionInfo.setCommit(input);
                                                revisionInfo.setRepositoryId(getRepoId());
                                                revisionInfo.getBranches().addAll(getSingleGitManager().getBranches(input));
                                            }

                                            return revisionInfo;
                                        }
                                    }
                            ),
                            RevisionInfo.class));
        }
        return revisions;
    }

    @HtmlSafe
    public String getProjectsJson(){
        return changesHelper.getProjectsJson(getProjects());
    }

    @Override
    public String getPageTitle() {
        return getI18nHelper().getText("git-plugin-viewer.compare.title");
    }

    PullRequestData getPullRequestData() {
        // Package-private; reads the pull request data that the handler resolved.
        return compareActionRequestHandler.getPullrequestData();
    }

    public PullRequestInfoData getPullRequestInfoData() {
        return compareActionRequestHandler.getPullRequestInfoData();
    }

    @HtmlSafe
    public String getPullRequestInfoJson() {
        return getObjectJson(getPullRequestInfoData());
    }

    public UserFrontendSettingsManager getUserFrontendSettingsManager() {
        return userFrontendSettingsManager;
    }

    /**
     * Drives isEmptyDiff and the commits badge in getCompareModes.
     */
    public abstract int getCommitCount();

    // ========================================================================
    //                               Getters/setters
    // ========================================================================

    public String getBaseBranchName() {
        // Returns the handler's resolved base branch, not the value passed to setBaseBranchName.
        return compareActionRequestHandler.getBaseBranchName();
    }

    public void setBaseBranchName(String baseBranchName) {
        this.baseBranchName = baseBranchName;
    }

    public String getBaseTagName() {
        return compareActionRequestHandler.getBaseTagName();
    }

    public void setBaseTagName(String baseTagName) {
        this.baseTagName = baseTagName;
    }

    @Override
    public Integer getRepoId() {
        return compareActionRequestHandler.getRepoId();
    }

    @Override
    public String getBranchName() {
        return compareActionRequestHandler.getBranchName();
    }

    @Override
    public String getTagName() {
        return compareActionRequestHandler.getTagName();
    }

    public String formatDate(Date date) {
        return formatDate(DATE_FORMAT, date);
    }

    public String formatDate(String pattern, Date date) {
        // A null date gives an empty string rather than an exception.
        if(date == null) {
            return "";
        }

        // The shared format is re-patterned on every call, so formatDate(Date) goes back to
        // DATE_FORMAT even after a call that used a custom pattern.
        dateFormat.applyPattern(pattern);
        return dateFormat.format(date);
    }

    public String getTimeSinceDate(Date date){
        if(date == null) {
            return "";
        }

        Date currentDate = new Date();
        // Elapsed time in whole seconds; a date 90000 seconds ago gives an interval of 90000,
        // which is 25 hours.
        Long interval = (currentDate.getTime() - date.getTime()) / 1000;
        // Uses 24 hours as one day, and this action supplies the text lookups for the formatted
        // duration.
        JiraDurationUtils.DurationFormatter durationFormatter = new JiraDurationUtils.DaysDurationFormatter(new BigDecimal(24), this);

        return durationFormatter.format(interval, getLocale());
    }

    /**{@inheritDoc}*/
    @Override
    public String getNavigationContext() {
        return "compare";
    }

    // ========================================================================
    //                                 Access
    // ========================================================================

    public boolean hasNoBaseBranchOrTag(){
        // True only when both values are blank. Blank covers null, empty and whitespace-only
        // strings.
        return StringUtils.isBlank(getBaseBranchName()) && StringUtils.isBlank(getBaseTagName());
    }

    public boolean isSourcesDiffViewEnabled() {
        return getSingleGitManager().isSourcesDiffViewEnabled();
    }

    public boolean isEmptyDiff(){
        // A diff counts as empty exactly when the subclass reports zero commits.
        return getCommitCount() == 0;
    }

    // ========================================================================
    //                                  Other
    // ========================================================================

    public Integer getPullRequestId() {
        return compareActionRequestHandler.getPullRequestId();
    }

    public void setPullRequestId(Integer pullRequestId) {
        this.pullRequestId = pullRequestId;
    }

    public String getIssueKey() {
        return compareActionRequestHandler.getIssueKey();
    }

    public void setIssueKey(String issueKey) {
        this.issueKey = issueKey;
    }

    private void initDateFormat() {
        // Uses the action's locale and the logged-in user's time zone, so formatted dates follow
        // that user's settings.
        dateFormat = new SimpleDateFormat(DATE_FORMAT, getLocale());
        dateFormat.setTimeZone(timeZoneManager.getLoggedInUserTimeZone());
    }

    public String getShortFormattedCodeHtml(CodeLine codeLine) {
        // Logs a warning with the current epoch milliseconds on every call.
        log.warn("CompareDiffGitAction.getShortFormattedCodeHtml - " + new Date().getTime());
        // Same escaping as for a single commit: a null or empty escaped result becomes one space.
        String code = StringEscapeUtils.escapeHtml(codeLine.getCode());
        return org.apache.commons.lang3.StringUtils.isEmpty(code) ? " " : code;
    }

    public boolean hasMergeBase() {
        return hasMergeBase;
    }

    protected void setHasMergeBase(boolean hasMergeBase) {
        this.hasMergeBase = hasMergeBase;
    }

    @Override
    public Locale getLocale() {
        return super.getLocale();
    }

    protected AnyObjectId getBaseCommit() {
        // Base commit as resolved by the request handler after validation.
        return compareActionRequestHandler.getBaseCommit();
    }

    protected abstract String getCompareMode();

    public List<CompareMode> getCompareModes() {
        // Four modes in a fixed order. Only commits and issues carry a count badge with its CSS
        // class. Building this list computes the commit count and the issue count, and the issue
        // count fills the revision cache.
        return Arrays.asList(
                new CompareMode(GitViewerTab.COMPARE_SUMMARY.getAlias(), getI18nHelper().getText("git-plugin-viewer.compare.hnav.summary"), null),
                new CompareMode(GitViewerTab.COMPARE_COMMITS.getAlias(), getI18nHelper().getText("git-plugin-viewer.compare.hnav.commits"), Integer.toString(getCommitCount()), "gp-compare-commit-count-badge"),
                new CompareMode(GitViewerTab.COMPARE_DIFF.getAlias(), getI18nHelper().getText("git-plugin-viewer.compare.hnav.diff"), null),
                new CompareMode(GitViewerTab.COMPARE_ISSUES.getAlias(), getI18nHelper().getText("git-plugin-viewer.compare.hnav.issues"), Long.toString(getIssuesCount()), "gp-compare-issues-count-badge")
        );
    }

    @HtmlSafe
    public String getCompareModesJson() {
        ObjectMapper objectMapper = new ObjectMapperWithEscapes();
        try {
            // A serialization failure is logged and null is returned, so the page gets no mode
            // data.
            return objectMapper.writeValueAsString(getCompareModes());
        } catch (Exception e) {
            log.error("Can't serialize compareModes to Json. ", e);
            return null;
        }
    }

}
