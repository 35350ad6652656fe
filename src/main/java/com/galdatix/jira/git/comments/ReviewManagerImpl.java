/*
 * Manages code review for Git repositories inside Jira: pull requests tied to one issue, and line
 * comments on single commits, compares or pull requests. Pull request rows and comments are read
 * and written through CodeReviewDao and turned into PullRequestData and CommentData by two shared
 * Function fields. Whether a request may be created or reopened is decided by the
 * getOperationsStatus overloads, which check global settings, the repository, the issue status and
 * existing open requests in a fixed order, returning the first failure. Creating or editing a
 * comment renders a few diff lines around the commented line, can file a review subtask under the
 * context issue, and emails watchers of the issues named in the involved commits and of the
 * repository.
 */
package com.galdatix.jira.git.comments;

import org.apache.commons.lang.StringUtils;
import com.atlassian.jira.bc.config.ConstantsService;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.config.SubTaskManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.index.IssueIndexManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.issue.watchers.WatcherManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.task.context.Contexts;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.sal.api.message.I18nResolver;
import com.alnodex.common.bean.AuthorInfo;
import com.alnodex.common.git.diff.FileNameUtils;
import com.alnodex.common.git.diff.bean.CodeDiff;
import com.alnodex.common.git.diff.bean.CodeLine;
import com.alnodex.common.git.diff.bean.SourceFile;
import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.galdatix.jira.git.GitPluginPermissionManager;
import com.galdatix.jira.git.ao.dao.CodeReviewDao;
import com.galdatix.jira.git.ao.model.PullRequestEntryV2;
import com.galdatix.jira.git.ao.model.ReviewCommentV2;
import com.galdatix.jira.git.exception.AccessDeniedException;
import com.galdatix.jira.git.exception.internal.InternalGitPluginErrorException;
import com.galdatix.jira.git.exception.operations.ImpossiblePullRequestOperationsException;
import com.galdatix.jira.git.exception.operations.OperationException;
import com.galdatix.jira.git.exception.params.MissingRequiredParameterException;
import com.galdatix.jira.git.exception.params.WrongParameterValueException;
import com.galdatix.jira.git.gitmanager.GitManager;
import com.galdatix.jira.git.gitmanager.MultipleGitRepositoryManager;
import com.galdatix.jira.git.gitmanager.SingleGitManager;
import com.galdatix.jira.git.globalsettings.GlobalSettingsManager;
import com.galdatix.jira.git.issue.IssueLinkageManager;
import com.galdatix.jira.git.issue.IssueLinkageType;
import com.galdatix.jira.git.notifications.RepositoryWatchManager;
import com.galdatix.jira.git.notifications.WatchersProvider;
import com.galdatix.jira.git.revisions.PullRequestInfoIndexManager;
import com.galdatix.jira.git.users.GitJiraUsersUtil;
import com.galdatix.jira.git.utils.JiraEmailUtils;
import com.galdatix.jira.git.utils.JiraUtilsImpl;
import com.galdatix.jira.git.utils.UrlManager;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.validation.constraints.NotNull;

import org.eclipse.jgit.revwalk.RevCommit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no state besides the injected collaborators, and most methods read the global settings
 * again on each call, so a settings change applies to the next call.
 */
public class ReviewManagerImpl implements ReviewManager {

    private static final Logger log = LoggerFactory.getLogger(ReviewManagerImpl.class);

    /**
     * Number of diff lines kept on each side of the commented line when a snippet is rendered;
     * with 5, the snippet holds up to 6 lines ending at the commented line and up to 5 lines after
     * it.
     */
    private static int LINES_RANGE = 5;

    /**
     * Issue type id that getSubtaskType prefers; when the project has no subtask type with this
     * id, the first subtask type it finds is used instead.
     */
    private static String SUBTASK_ISSUE_TYPE = "5";

    /**
     * Template paths for notification mails; notifyWatchers picks the pull request pair, the
     * compare pair when a base commit was given, and otherwise the single-commit pair.
     */
    private static final String PULL_REQUEST_EMAIL_TITLE_TEMPLATE = "templates/plugins/git/email/new-comment-title-pr.vm";
    private static final String PULL_REQUEST_EMAIL_BODY_TEMPLATE = "templates/plugins/git/email/new-comment-pr.vm";
    private static final String COMMIT_COMMENT_EMAIL_TITLE_TEMPLATE = "templates/plugins/git/email/new-comment-title-commit.vm";
    private static final String COMMIT_COMMENT_EMAIL_BODY_TEMPLATE = "templates/plugins/git/email/new-comment-commit.vm";
    private static final String COMPARE_COMMENT_EMAIL_TITLE_TEMPLATE = "templates/plugins/git/email/new-comment-title-compare.vm";
    private static final String COMPARE_COMMENT_EMAIL_BODY_TEMPLATE = "templates/plugins/git/email/new-comment-compare.vm";

    /**
     * An instance field rather than static because it needs issueManager; it maps a missing entity
     * to null, which getRequestById hands straight to its callers.
     */
    private final Function<PullRequestEntryV2, PullRequestData> PULL_REQUEST_TO_DATA = new Function<PullRequestEntryV2, PullRequestData>() {
        @Override
        public PullRequestData apply(PullRequestEntryV2 entry) {
            if (entry == null) {
                return null;
            }
            return PullRequestData
                    .createPullRequestData(entry, issueManager);
        }
    };

    /**
     * Unlike the pull request mapping this has no null check, so it is only applied to comments
     * that exist; when used through Lists.transform the list is a lazy view and each get converts
     * the entity again.
     */
    final Function<ReviewCommentV2, CommentData> COMMENT_TO_DATA = new Function<ReviewCommentV2, CommentData>() {
        @Override
        public CommentData apply(ReviewCommentV2 comment) {
            return CommentData.buildCommentData(comment, gitJiraUsersUtil, issueManager);
        }
    };

    private final MultipleGitRepositoryManager repositoryManager;
    private final GitPluginPermissionManager gitPluginPermissionManager;
    private final CodeReviewDao dao;
    private final GitJiraUsersUtil gitJiraUsersUtil;
    private final IssueManager issueManager;
    private final IssueFactory issueFactory;
    private final SubTaskManager subTaskManager;
    private final IssueIndexManager issueIndexManager;
    private final GlobalSettingsManager globalSettingsManager;
    private final I18nResolver i18n;
    private final UrlManager urlManager;
    private final IssueService issueService;
    private final ConstantsService statusService;
    private final ProjectManager projectManager;
    private final PermissionManager permissionManager;
    private final IssueLinkageManager issueLinkageManager;
    private final WatcherManager watcherManager;
    private final WatchersProvider subscriberProvider;
    private final JiraEmailUtils emailUtils;
    private final PullRequestInfoIndexManager pullRequestInfoIndexManager;
    private final RepositoryWatchManager repositoryWatchManager;
    /**
     * Id given to the validation-only request built in assertPossibilityToCreateRequest; that
     * object is never saved, so the id is not persisted.
     */
    private final int ANY_ISSUE_ID = 7777;

    public ReviewManagerImpl(MultipleGitRepositoryManager repositoryManager, GitPluginPermissionManager gitPluginPermissionManager, CodeReviewDao dao,
            GitJiraUsersUtil gitJiraUsersUtil, IssueManager issueManager, IssueFactory issueFactory, SubTaskManager subTaskManager,
            IssueIndexManager issueIndexManager, GlobalSettingsManager globalSettingsManager, I18nResolver i18n, UrlManager urlManager,
            IssueService issueService, ConstantsService statusService, ProjectManager projectManager, PermissionManager permissionManager,
            IssueLinkageManager issueLinkageManager, WatcherManager watcherManager, WatchersProvider subscriberProvider, JiraEmailUtils emailUtils,
            PullRequestInfoIndexManager pullRequestInfoIndexManager, RepositoryWatchManager repositoryWatchManager) {
        this.repositoryManager = repositoryManager;
        this.gitPluginPermissionManager = gitPluginPermissionManager;
        this.dao = dao;
        this.gitJiraUsersUtil = gitJiraUsersUtil;
        this.issueManager = issueManager;
        this.issueFactory = issueFactory;
        this.subTaskManager = subTaskManager;
        this.issueIndexManager = issueIndexManager;

        this.globalSettingsManager = globalSettingsManager;
        this.i18n = i18n;
        this.urlManager = urlManager;
        this.issueService = issueService;
        this.statusService = statusService;
        this.projectManager = projectManager;
        this.permissionManager = permissionManager;
        this.issueLinkageManager = issueLinkageManager;
        this.watcherManager = watcherManager;
        this.subscriberProvider = subscriberProvider;

        this.emailUtils = emailUtils;
        this.pullRequestInfoIndexManager = pullRequestInfoIndexManager;
        this.repositoryWatchManager = repositoryWatchManager;
    }

    @Override
    public PullRequestData createRequest(long issueId, int repoId, String fromBranch, String toBranch, ApplicationUser user)
            throws ImpossiblePullRequestOperationsException {
        // StringUtils.equals treats two nulls as equal, so a call with both branches null fails
        // here with the different-branches error rather than the missing fromRef error.
        if (StringUtils.equals(fromBranch, toBranch)) {
            throw new WrongParameterValueException("bbb.gp.gitviewer.control-pull-request.error.basebranch-comparebranch-must-be-different");
        }
        if (StringUtils.isBlank(fromBranch)) {
            throw new MissingRequiredParameterException("fromRef");
        }
        if (StringUtils.isBlank(toBranch)) {
            throw new MissingRequiredParameterException("toRef");
        }
        // The issue must exist before any status check runs; the id is looked up again inside
        // assertPossibilityToCreateRequest.
        if (null == issueManager.getIssueObject(issueId)) {
            throw new WrongParameterValueException("bbb.gp.gitviewer.control-pull-request.error.issue.does.not.exist");
        }
        // Runs the same checks used for reopening (settings, repository, issue status, existing
        // open requests), so a second open request for the issue or for the same branch pair is
        // refused with an ImpossiblePullRequestOperationsException.
        assertPossibilityToCreateRequest(issueId, repoId, fromBranch, toBranch);

        // The new row is saved as an OPEN branch-to-branch request recorded under the user's name.
        PullRequestEntryV2 entry = dao.createRequest(issueId, repoId, PullRequestEntryV2.ConfType.BRANCH, fromBranch,
                PullRequestEntryV2.ConfType.BRANCH, toBranch, user.getName(), PullRequestEntryV2.State.OPEN);
        return PULL_REQUEST_TO_DATA.apply(entry);
    }

    @Override
    public void closeRequest(int requestId) {
        // Closes the request with no state or permission check in this method.
        dao.closeRequest(requestId);
    }

    public void closeRequestsForIssue(Issue issue) {
        // Closes every open request of the issue; the list is a lazy view, so each entry is
        // converted to PullRequestData only to read its id.
        List<PullRequestData> openRequests = Lists.transform(dao.findRequestsForIssue(issue.getId(), PullRequestEntryV2.State.OPEN), PULL_REQUEST_TO_DATA);
        for (PullRequestData pullRequest : openRequests) {
            dao.closeRequest(pullRequest.getId());
        }
    }

    @Override
    public void closeRequestsForIssueIfRequired(Issue issue) {
        // Requests are closed only when the issue no longer meets the review status rule set in
        // the global settings.
        if (!isIssueInCodeReviewStatus(issue)) {
            closeRequestsForIssue(issue);
        }
    }

    @Override
    public void closeRequestsIfRequired() {
        log.debug("Starting close of review requests related to issues in inappropriate state ...");

        List<PullRequestEntryV2> entries = dao.findAllOpenRequests();

        // Both settings are read once before the loop and reused for every request, instead of
        // once per request as in the per-issue helpers.
        Boolean gsCodeReviewRequiresResolvedStatus = globalSettingsManager
                .getCodeReviewRequiredResolvedStatus();
        Set<Integer> gsAcceptableCodeReviewStatuses = globalSettingsManager.getCodeReviewRequiredIssueStatusesIds();

        for (PullRequestEntryV2 request : entries) {
            log.debug("Processing request {}", request.getID());

            Issue issue = issueManager.getIssueObject(request.getIssueId());
            // Requests whose issue no longer exists are skipped and stay open.
            if (null == issue) {
                continue;
            }

            // Closing works per issue, so when an issue has several open requests the first one
            // processed closes them all and the later ones find nothing left to close.
            if (!isIssueInCodeReviewStatus(issue, gsCodeReviewRequiresResolvedStatus, gsAcceptableCodeReviewStatuses, null)) {
                closeRequestsForIssue(issue);
            }
        }

        log.debug("Stop");
    }

    @Override
    public void openRequest(int requestId) throws ImpossiblePullRequestOperationsException {
        PullRequestData request = getRequestById(requestId);
        // An unknown id yields null from the mapping function and is reported as not found.
        if (request == null) {
            throw new WrongParameterValueException("bbb.gp.gitviewer.control-pull-request.error.pullrequest-not-found");
        }
        OperationsStatusData status = getOperationsStatus(request);
        // A null status means the request is already open; the DAO open call below then runs again
        // for it without error.
        if ((status != null) && (!status.isPossibleToOpen())) {
            throw new ImpossiblePullRequestOperationsException(
                    i18n.getText("bbb.gp.gitviewer.control-pull-request.error.reopening"),
                    status);
        }

        dao.openRequest(requestId);
    }

    @Override
    public PullRequestData findOpenRequest(int repoId, String fromBranch, String toBranch) {
        // Only OPEN branch-to-branch requests for exactly this repository and branch pair are
        // matched.
        List<PullRequestEntryV2> entries = dao.findRequests(repoId, PullRequestEntryV2.ConfType.BRANCH, fromBranch, PullRequestEntryV2.ConfType.BRANCH,
                toBranch, PullRequestEntryV2.State.OPEN);

        return getSingleDataFromItemsList(entries);
    }

    @Override
    public PullRequestData getRequestById(int requestId) {
        return PULL_REQUEST_TO_DATA.apply(dao.findRequestById(requestId));
    }

    @Override
    public List<PullRequestData> getRequestsForIssue(Issue issue) {
        // Returns requests in every state, as a lazy view converted on each access.
        return Lists.transform(dao.findRequestsForIssue(issue.getId()), PULL_REQUEST_TO_DATA);
    }

    @Override
    public PullRequestData getOpenRequestForIssue(long issueId) {
        // If several open requests exist for the issue, only the first one returned by the DAO is
        // used.
        List<PullRequestEntryV2> entries = dao.findRequestsForIssue(issueId, PullRequestEntryV2.State.OPEN);
        return getSingleDataFromItemsList(entries);
    }

    public PullRequestData getOpenRequestForIssue(String issueKey) {
        // Resolves the key first and then delegates to the id lookup; the key must name an
        // existing issue.
        Issue issue = issueManager.getIssueObject(issueKey);
        return getOpenRequestForIssue(issue.getId());
    }

    @Override
    public OperationsStatusData getOperationsStatus(PullRequestData request, String issueKey, Integer repoId, String from, String to)
            throws OperationException {
        // Dispatches on whether an existing request is known: with one, the reopen checks apply;
        // without one, the create checks for the given issue and branches apply.
        if (request == null) {
            return getOperationsStatus(issueKey, repoId, from, to);
        } else {
            return getOperationsStatus(request);
        }
    }

    /**
     * Returns the status of the possibility to create a pull request, or null if no issue key is given
     * while pull request creation and the repository are enabled.
     */
    public OperationsStatusData getOperationsStatus(String issueKey, Integer repoId, String from, String to)
            throws OperationException {
        // Checks run from global to specific and the first failure is returned: creation disabled,
        // repository unusable for review, issue status, an open request for the same branches,
        // then any open request for the issue.
        if (!globalSettingsManager.getEnabledPullReqCreation()) {
            return OperationsStatusData.createPullreqCreationDisabled(issueKey);
        }
        // A null repoId skips the repository check, so only the global switch and the issue rules
        // apply.
        if ((null != repoId) && (!isCodeReviewAllowed(repoId))) {
            return OperationsStatusData.createGitViewerDisabled(issueKey);
        }

        if (StringUtils.isNotBlank(issueKey)) {

            Issue issue = issueManager.getIssueObject(issueKey);
            if (issue == null) {
                throw new WrongParameterValueException("bbb.gp.gitviewer.control-pull-request.error.issue.does.not.exist");
            }
            List<OperationsStatusData> errors = new ArrayList<OperationsStatusData>();
            // The status helper appends its reason to errors only on failure, so errors.get(0) is
            // the single reason when false is returned.
            if (!isIssueInCodeReviewStatus(issue, errors)) {
                return errors.get(0);
            }

            // The branch clash check needs repoId, from and to together; with any of them missing
            // it is skipped and only the per-issue check follows.
            if ((null != repoId) && (!StringUtils.isBlank(from)) && (!StringUtils.isBlank(to))) {
                PullRequestData openRequest = findOpenRequest(repoId, from, to);
                if (openRequest != null) {
                    return OperationsStatusData.createImpossibleForCompareParams(openRequest);
                }
            }

            PullRequestData issueRequest = getOpenRequestForIssue(issueKey);
            if (issueRequest != null) {
                return OperationsStatusData.createImpossibleToOpenSecondForIssue(issueRequest.getIssueKey(), issueRequest.getId());
            }
            return OperationsStatusData.createPossible();
        }
        return null;
    }

    /**
     * Returns the status of the possibility to open the given pull request, or null if it is
     * already in 'Open' state while pull request creation and the repository are enabled.
     */
    @Override
    public OperationsStatusData getOperationsStatus(PullRequestData request) {
        // Order here differs from the create check: after settings and repository come the issue
        // status, an open request for the same issue, and then an open request for the same branch
        // pair.
        if (!globalSettingsManager.getEnabledPullReqCreation()) {
            return OperationsStatusData.createPullreqCreationDisabled(request.getIssueKey());
        }
        if (!isCodeReviewAllowed(request.getRepoId())) {
            return OperationsStatusData.createGitViewerDisabled(request.getIssueKey());
        }
        // Null for an open request means there is nothing to reopen; openRequest treats null as
        // allowed.
        if (request.getState() == PullRequestEntryV2.State.OPEN) {
            return null;
        }

        List<OperationsStatusData> errorStatuses = new ArrayList<OperationsStatusData>();
        // The issue is looked up again by key, so a deleted issue is reported through the
        // resolved-status error that the key-based helper adds.
        if (!isIssueInCodeReviewStatus(request.getIssueKey(), errorStatuses)) {
            return errorStatuses.get(0);
        }
        PullRequestData issueRequest = getOpenRequestForIssue(request.getIssueId());
        if (issueRequest != null) {
            return OperationsStatusData.createImpossibleToOpenSecondForIssue(issueRequest.getIssueKey(), issueRequest.getId());
        }

        PullRequestData openRequest = findOpenRequest(request.getRepoId(), request.getFromRef(), request.getToRef());
        if (openRequest != null) {
            return OperationsStatusData.createImpossibleForCompareParams(openRequest);
        }
        return OperationsStatusData.createPossible();
    }

    @Override
    public boolean isCodeReviewAllowed(int repoId) {
        GitManager repository = repositoryManager.getGitManager(repoId);

        return isCodeReviewAllowed(repository);
    }

    @Override
    public boolean isCodeReviewAllowed(GitManager repository) {
        // A repository is usable for review only when it exists, is not disabled and has the
        // viewer enabled; an unknown repoId gives null from getGitManager and therefore false.
        return (null != repository) && (!repository.isDisabled()) && (repository.isGitViewerEnabled());
    }

    @Override
    public void editComment(int commentId, String text, String baseCommitIdToBuildDiff, ApplicationUser currentUser, HttpServletRequest request)
            throws AccessDeniedException {
        ReviewCommentV2 comment = dao.getComment(commentId);

        if (null == comment) {
            throw new WrongParameterValueException("bbb.gp.gitviewer.control-pull-request.error.comment-not-found");
        }

        // Only the comment author, compared by user name, or a plugin admin may edit.
        if ((!currentUser.getName().equals(comment.getAuthor()))
                && (!gitPluginPermissionManager.hasAdminAccess(currentUser))) {
            throw new AccessDeniedException();
        }

        Integer pullRequestId = comment.getPullRequestId();
        PullRequestData pullRequest = null;

        // The global code-comments switch only governs comments outside pull requests; pull
        // request comments stay editable while it is off.
        if (pullRequestId == null && !globalSettingsManager.getEnabledCodeComments()) {
            throw new OperationException(i18n.getText("bbb.gp.gitviewer.code-comments.error.disabled"));
        }

        if (null != pullRequestId) {
            pullRequest = getRequestById(pullRequestId);

            // Comments on closed pull requests cannot be edited.
            if (pullRequest.getState() == PullRequestEntryV2.State.CLOSED) {
                throw new OperationException(i18n.getText("bbb.gp.gitviewer.control-pull-request.error.pullrequest-is-closed"));
            }
        }

        // oldLineNumber, newLineNumber, repoId and commit are never accepted to update
        int repoId = comment.getRepoId();
        String commitId = comment.getCommit();
        String filename = comment.getFilename();
        Long oldLineNumber = comment.getOldLineNumber();
        Long newLineNumber = comment.getNewLineNumber();
        // The repository id stored on the comment is cast to SingleGitManager, so the commit
        // lookup and diff rendering run against one repository.
        SingleGitManager gitManager = (SingleGitManager) repositoryManager.getGitManager(repoId);
        // A comment whose commit can no longer be found cannot be edited; this runs before the
        // text changes, so nothing is saved in that case.
        RevCommit revCommit = commitId == null ? null : gitManager.getLogEntry(commitId);
        if (null == revCommit) {
            throw new InternalGitPluginErrorException(i18n.getText("bbb.gp.gitviewer.control-pull-request.error.commit-not-found"));
        }

        // Unlike createComment, a missing snippet is tolerated here and reaches the mail context
        // as null; baseCommitIdToBuildDiff selects compare mode for comments outside pull
        // requests.
        String[] code = getCode(pullRequest, gitManager, commitId, baseCommitIdToBuildDiff, filename, oldLineNumber, newLineNumber);
        String diffLink = buildCodeLink(pullRequestId, repoId, commitId, baseCommitIdToBuildDiff, filename, oldLineNumber, newLineNumber, request);

        // The text is the only field changed, and it is written before watchers are notified, so
        // failures that sendEmail and notifyWatchers catch and log cannot undo the edit.
        comment.setCommentText(text);
        dao.updateComment(comment);

        Issue issue = pullRequest != null ? issueManager.getIssueObject(pullRequest.getIssueKey()) : null;
        // The subtask id stored when the comment was created is reused, so the mail names the same
        // review subtask, if any.
        Issue subtask = issueManager.getIssueObject(comment.getCreatedIssueId());

        // Outside pull requests the base commit and the commented commit are passed as the from
        // and to refs shown in the mail.
        notifyWatchers(pullRequest, gitManager, revCommit, baseCommitIdToBuildDiff, code, diffLink, COMMENT_TO_DATA.apply(comment), currentUser,
                issue, subtask, request, pullRequest != null ? pullRequest.getFromRef() : baseCommitIdToBuildDiff,
                pullRequest != null ? pullRequest.getToRef() : commitId);
    }

    @Override
    public void deleteComment(int commentId, ApplicationUser currentUser) throws AccessDeniedException {
        ReviewCommentV2 comment = dao.getComment(commentId);
        if (null == comment) {
            throw new WrongParameterValueException("bbb.gp.gitviewer.control-pull-request.error.comment-not-found");
        }

        Integer pullRequestId = comment.getPullRequestId();

        // For pull request comments the request must not be closed, and its last indexed info is
        // removed.
        if (null != pullRequestId) {
            PullRequestEntryV2 pullRequest = dao.findRequestById(pullRequestId);

            if (pullRequest.getState() == PullRequestEntryV2.State.CLOSED) {
                throw new OperationException(i18n.getText("bbb.gp.gitviewer.control-pull-request.error.pullrequest-is-closed"));
            }

            resetLastIndexedPullRequestInfo(pullRequestId);
        }

        // Same rule as editing: the author by user name, or a plugin admin.
        if ((!currentUser.getName().equals(comment.getAuthor()))
                && (!gitPluginPermissionManager.hasAdminAccess(currentUser))) {
            throw new AccessDeniedException();
        }

        dao.deleteComment(commentId);
    }

    @Override
    public void deleteComments(int repoId, ApplicationUser currentUser) throws AccessDeniedException {
        // Removing every comment of the repository is admin only; no pull request state is
        // checked.
        if (!gitPluginPermissionManager.hasAdminAccess(currentUser)) {
            throw new AccessDeniedException();
        }

        dao.deleteCommentsByRepoId(repoId);
    }

    @Override
    public CommentData createComment(Integer requestId, int repoId, String commitId, String baseCommitId,
            String text, String filename, long oldLineNumber, long newLineNumber, boolean isNewIssue,
            ApplicationUser commentAuthor, HttpServletRequest request, String contextIssueKey, String branchNameForEmailNotification) {

        // The global switch blocks only standalone commit and compare comments; pull request
        // comments bypass it.
        if (requestId == null && !globalSettingsManager.getEnabledCodeComments()) {
            throw new OperationException(i18n.getText("bbb.gp.gitviewer.code-comments.error.disabled"));
        }

        PullRequestData pullRequest = requestId != null ? getRequestById(requestId) : null;

        if (null != pullRequest) {
            if (pullRequest.getState() == PullRequestEntryV2.State.CLOSED) {
                throw new OperationException(i18n.getText("bbb.gp.gitviewer.control-pull-request.error.pullrequest-is-closed"));
            }
            // The repository must match the request's, and the request's issue key replaces any
            // contextIssueKey passed by the caller.
            if (repoId != pullRequest.getRepoId()) {
                throw new WrongParameterValueException("bbb.gp.gitviewer.control-pull-request.error.repoid-not-corresponding");
            }
            contextIssueKey = pullRequest.getIssueKey();
        }

        // Creating a review issue needs a context issue key, taken from the request or from the
        // caller.
        if (isNewIssue && !(StringUtils.isNotEmpty(contextIssueKey))) {
            throw new WrongParameterValueException("bbb.gp.gitviewer.code-comments.error.context-issue-is-required");
        }

        SingleGitManager gitManager = (SingleGitManager) repositoryManager.getGitManager(repoId);
        RevCommit revCommit = commitId == null ? null : gitManager.getLogEntry(commitId);
        if (null == revCommit) {
            throw new WrongParameterValueException("bbb.gp.gitviewer.control-pull-request.error.commit-not-found");
        }

        // The snippet is required here: with line numbers that match no diff line the comment is
        // refused before anything is saved.
        String[] code = getCode(pullRequest, gitManager, commitId, baseCommitId, filename, oldLineNumber, newLineNumber);
        if (null == code) {
            throw new WrongParameterValueException("bbb.gp.gitviewer.control-pull-request.error.code-not-found");
        }
        String diffLink = buildCodeLink(requestId, repoId, commitId, baseCommitId, filename, oldLineNumber, newLineNumber, request);

        Issue contextIssue = issueManager.getIssueObject(contextIssueKey);

        Issue subtask = null;
        // The subtask path runs only when the context issue exists; if the key names no issue, the
        // comment is saved without a subtask.
        if (isNewIssue && contextIssue != null) {
            String commentAuthorName = commentAuthor.getName();
            ApplicationUser revisionAuthor = gitJiraUsersUtil.findJiraUserByRevision(revCommit);

            // Without a branch name the link is empty and buildIssueText uses the commit heading
            // instead of the branch heading.
            String branchLink = branchNameForEmailNotification != null ? buildBranchLink(repoId, branchNameForEmailNotification, request) : "";

            // The browse link points at the file's folder at the commented commit and is also used
            // as the commit link in the issue text.
            String browseLink = buildBrowseLink(repoId, commitId, FileNameUtils.extractFolder(filename), request);
            String commitLink = browseLink;

            String issueText = isNewIssue ? buildIssueText(filename, branchNameForEmailNotification, branchLink, commitId, commitLink, diffLink,
                    browseLink, code, commentAuthorName, text) : null;

            // Prefers the commit's author when they may be assigned in the project, then the
            // commenter, else no one.
            ApplicationUser assignee = getAssignee(commentAuthor, revisionAuthor, contextIssue.getProjectObject().getId(), contextIssue);

            // With a context key, which the check above requires here, a subtask of the context
            // issue is created; its summary is the comment cut to 255 characters and its
            // description the rendered issue text.
            subtask = !isNewIssue ? null :
                    contextIssueKey == null ? createNewIssue(contextIssue.getProjectObject().getId(), commentAuthor, assignee, filename, issueText) :
                            createNewSubtask(contextIssue, commentAuthor, assignee, truncateCommentToSummary(text), issueText);
            // A failed subtask stops the call before the comment is saved, so no comment refers to
            // an issue that was not created.
            if (null == subtask) {
                throw new OperationException(i18n.getText("bbb.gp.gitviewer.control-pull-request.error.subtask-creating"));
            }
        }

        // The comment is stored with the subtask id when one was created, which editComment later
        // reuses for its mails.
        ReviewCommentV2 comment = dao.saveComment(requestId, commentAuthor.getName(), text,
                null == subtask ? null : subtask.getId(), repoId, commitId, filename,
                oldLineNumber, newLineNumber);

        CommentData commentData = COMMENT_TO_DATA.apply(comment);

        notifyWatchers(pullRequest, gitManager, revCommit, baseCommitId, code, diffLink, commentData, commentAuthor, contextIssue, subtask,
                request, pullRequest != null ? pullRequest.getFromRef() : baseCommitId,
                pullRequest != null ? pullRequest.getToRef() : commitId);

        // Removing the request's indexed info comes last, after the mails have been handled.
        if (requestId != null) {
            resetLastIndexedPullRequestInfo(requestId);
        }

        return commentData;
    }

    private String truncateCommentToSummary(String comment) {
        // Joins lines with spaces and caps the result at 255 characters: a 300-character comment
        // keeps its first 252 characters plus '...', giving 255. The separator is used as a regex
        // and only the platform's own separator is replaced.
        comment = comment.replaceAll(System.getProperty("line.separator"), " ");
        if (comment.length() > 255) {
            comment = comment.substring(0, 252) + "...";
        }
        return comment;
    }

    /**
     * Failures are logged and swallowed so the comment operation that triggered the reset still
     * completes.
     */
    private void resetLastIndexedPullRequestInfo(int pullRequestId) {
        try {
            pullRequestInfoIndexManager.removePullRequestInfo(pullRequestId);
        } catch (IOException e) {
            log.warn("Can't reset last indexed info for pull request " + pullRequestId, e);
        }
    }

    /**
     * Chooses the commits whose messages are scanned for issue keys: those between the two branch
     * heads of a pull request, those between the base and the commented commit in compare mode, or
     * only the commented commit.
     */
    private Iterable<RevCommit> getRevisions(PullRequestData pullRequest, SingleGitManager gitManager, RevCommit revCommit,
            String baseCommitId) {
        if (null != pullRequest) {
            return gitManager.getDiffCommits(gitManager.getLogEntryByBranch(pullRequest.getFromRef()), gitManager.getLogEntryByBranch(pullRequest
                    .getToRef()));
        } else if (baseCommitId != null) {
            return gitManager.getDiffCommits(gitManager.getLogEntry(baseCommitId), revCommit);
        } else {
            return Collections.singleton(revCommit);
        }
    }

    /**
     * Same three modes as getRevisions; for a single commit the diff is taken against its parent
     * by appending '^' to the commit id.
     */
    private String[] getCode(PullRequestData pullRequest, SingleGitManager gitManager, String commitId, String baseCommitId, String filename,
            Long oldLineNumber, Long newLineNumber) {
        if (null != pullRequest) {
            return getCode(pullRequest, filename, oldLineNumber, newLineNumber);
        } else if (baseCommitId != null) {
            return getCode(gitManager, baseCommitId, commitId, filename, oldLineNumber, newLineNumber);
        } else {
            return getCode(gitManager, commitId + "^", commitId, filename, oldLineNumber, newLineNumber);
        }
    }

    /**
     * Diffs the current heads of the two branches, so the snippet reflects the branches as they
     * are now; a branch that no longer resolves yields null.
     */
    private String[] getCode(PullRequestData pullRequest, String filename, Long oldLineNumber, Long newLineNumber) {
        SingleGitManager repository = (SingleGitManager) repositoryManager
                .getGitManager(pullRequest.getRepoId());
        RevCommit base = repository.getLogEntryByBranch(pullRequest.getFromRef());
        RevCommit compare = repository.getLogEntryByBranch(pullRequest.getToRef());
        if ((null == base) || (null == compare)) {
            return null;
        }

        return getCode(repository, base.getName(), compare.getName(), filename, oldLineNumber, newLineNumber);
    }

    private String[] getCode(SingleGitManager repository, String fromRef, String toRef, String filename, Long oldLineNumber, Long newLineNumber) {
        // Diffs from the merge base of the two refs to toRef, so only changes made on toRef's side
        // appear; null when there is no merge base or the diff throws.
        RevCommit mergeBase = repository.getMergeBase(toRef, fromRef);
        if (null != mergeBase) {
            try {
                List<SourceFile> files = repository.getDiffsForRevisionsAndFile(mergeBase.getName(), toRef, filename).getDiff();
                return buildCodeLines(files, filename, oldLineNumber, newLineNumber, LINES_RANGE);
            } catch (Exception ex) {
                log.error("Code not found", ex);
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Collects the lines of every hunk of the first file whose path equals filename, finds the
     * first line whose old and new numbers both match (a missing number counts as 0), and returns
     * two strings: code[0] holds up to count lines ending with the match, code[1] up to count
     * lines after it. With count 5 and the match at index 10 of 30, code[0] covers indexes 5 to 10
     * and code[1] 11 to 15; a match at index 2 starts code[0] at index 0.
     */
    private String[] buildCodeLines(List<SourceFile> files, String filename, Long oldLineNumber,
            Long newLineNumber, int count) {
        String[] code = null;

        for (SourceFile file : files) {
            if (!filename.equals(file.getPath())) {
                continue;
            }

            // Hunks are flattened into one list, so the context window can cross hunk boundaries.
            List<SoftReference<CodeLine>> lines = new ArrayList<SoftReference<CodeLine>>();
            for (CodeDiff diff : file.getDiffs()) {
                lines.addAll(diff.getLines());
            }

            Iterator<SoftReference<CodeLine>> it = Collections2.filter(lines, new Predicate<SoftReference<CodeLine>>() {
                @Override
                public boolean apply(SoftReference<CodeLine> line) {

                    CodeLine codeLine = line.get();

                    // Lines already cleared from their soft references cannot match.
                    if (null == codeLine) {
                        return false;
                    }

                    Long lineNo = (null != codeLine.getLineNo()) ? codeLine.getLineNo().longValue() : 0L;
                    Long lineNoNew = (null != codeLine.getLineNoNew()) ? codeLine.getLineNoNew().longValue() : 0L;

                    return oldLineNumber.longValue() == lineNo.longValue()
                            && newLineNumber.longValue() == lineNoNew.longValue();
                }
            }).iterator();

            if (it.hasNext()) {
                SoftReference<CodeLine> lineRef = it.next();
                // indexOf finds the very reference that matched, since SoftReference keeps Object
                // identity equality.
                int index = lines.indexOf(lineRef);

                code = new String[2];

                // The width is measured over both halves of the window so the two strings align:
                // numbers 98 and 103 give width 3.
                List<SoftReference<CodeLine>> processLines = new ArrayList<>(lines.subList(Math.max(0, index - count),
                        Math.min(lines.size(), (index + count) + 1)));
                int maxLineNoLength = 0;
                for (SoftReference<CodeLine> processLine : processLines) {
                    CodeLine codeLine = processLine.get();
                    if (null != codeLine) {

                        Long lineNo = (null != codeLine.getLineNo()) ? codeLine.getLineNo().longValue() : 0L;
                        Long lineNoNew = (null != codeLine.getLineNoNew()) ? codeLine.getLineNoNew().longValue() : 0L;

                        int length = Math.max(lineNo.toString().length(), lineNoNew.toString()
                                .length());
                        maxLineNoLength = Math.max(maxLineNoLength, length);
                    }
                }

                code[0] = buildCodeLinesForIssue(lines.subList(Math.max(0, index - count), Math.min(lines.size(), index + 1)), maxLineNoLength);
                code[1] = buildCodeLinesForIssue(lines.subList(index + 1, Math.min(lines.size(), index + count + 1)), maxLineNoLength);
            }
            // Only the first file with a matching path is examined; if its diff has no matching
            // line the result stays null.
            break;
        }

        return code;
    }

    private String buildCodeLinesForIssue(List<SoftReference<CodeLine>> processLines, int maxLineNoLength) {

        StringBuilder code = new StringBuilder();

        for (SoftReference<CodeLine> codeLineRef : processLines) {
            CodeLine line = codeLineRef.get();

            Long lineNo = (null != line.getLineNo()) ? line.getLineNo().longValue() : 0L;
            Long lineNoNew = (null != line.getLineNoNew()) ? line.getLineNoNew().longValue() : 0L;

            String format = "|%1$" + maxLineNoLength + "s|%2$" + maxLineNoLength + "s| ";
            code.append(String.format(format, lineNo == 0 ? "" : lineNo,
                    lineNoNew == 0 ? "" : lineNoNew));

            // ADD and DELETE lines get a diff marker; any other type gets only the tab, keeping
            // the code column aligned.
            switch (line.getType()) {
                case ADD:
                    code.append("+\t");
                    break;
                case DELETE:
                    code.append("-\t");
                    break;
                default:
                    code.append("\t");
                    break;
            }
            code.append(line.getCode()).append(System.getProperty("line.separator"));
        }
        return code.toString();
    }

    private void notifyWatchers(PullRequestData pullRequest, SingleGitManager gitManager, RevCommit revCommit, String baseCommitId,
            String[] code, String diffLink, CommentData commentData, ApplicationUser commentAuthor, Issue contextIssue, Issue subtask,
            HttpServletRequest request, String fromRef, String toRef) {
        // Issue keys come from the commit messages of these revisions, not from the pull request's
        // own issue, so only issues named in commits are watched and mailed about.
        Iterable<RevCommit> revisions = getRevisions(pullRequest, gitManager, revCommit, baseCommitId);
        List<Issue> issues = getIssues(revisions);

        // Start watching these issues
        List<Issue> toBeWatched = new ArrayList<Issue>();
        for (Issue iIssue : issues) {
            // Only issues the author is not yet watching are passed on; a failure to start
            // watching is logged and does not stop the mails.
            if (!watcherManager.isWatching(commentAuthor, iIssue)) {
                toBeWatched.add(iIssue);
            }
        }
        if (!toBeWatched.isEmpty()) {
            try {
                watcherManager.startWatching(commentAuthor, toBeWatched, Contexts.nullContext());
            } catch (Exception e) {
                log.error("Can't start watch issue", e);
            }
        }

        // Send mails to watchers
        Collection<ApplicationUser> watchers = new HashSet<>();
        for (Issue iIssue : issues) {
            watchers.addAll(subscriberProvider.getIssueSubscribers(iIssue, commentAuthor));
        }
        // The set removes duplicates, so a user who watches both an issue and the repository gets
        // one mail.
        watchers.addAll(repositoryWatchManager.getWatchers(gitManager.getId()));

        // With no existing issue named in the commits the method ends here and no mail is sent,
        // repository watchers included.
        if (issues.isEmpty()) {
            return;
        }

        Issue anyIssue = issues.get(0);
        // The passed context issue wins; otherwise the first issue of the list is named in the
        // mail, and that order follows set iteration.
        contextIssue = contextIssue != null ? contextIssue : anyIssue;

        String emailTitleTemplate;
        String emailBodyTemplate;

        if (null != pullRequest) {
            emailTitleTemplate = PULL_REQUEST_EMAIL_TITLE_TEMPLATE;
            emailBodyTemplate = PULL_REQUEST_EMAIL_BODY_TEMPLATE;
        } else if (baseCommitId != null) {
            emailTitleTemplate = COMPARE_COMMENT_EMAIL_TITLE_TEMPLATE;
            emailBodyTemplate = COMPARE_COMMENT_EMAIL_BODY_TEMPLATE;
        } else {
            emailTitleTemplate = COMMIT_COMMENT_EMAIL_TITLE_TEMPLATE;
            emailBodyTemplate = COMMIT_COMMENT_EMAIL_BODY_TEMPLATE;
        }
        for (ApplicationUser watcher : watchers) {
            String email = watcher.getEmailAddress();
            // Watchers without an email address are skipped; each mail is sent separately and
            // sendEmail logs its own failures, so one failure does not stop the rest.
            if (!StringUtils.isBlank(email)) {
                sendEmail(emailTitleTemplate, emailBodyTemplate, commentAuthor, watcher, code, diffLink,
                        buildProfileLink(commentData.getAuthorInfo(), request), commentData.getText(), fromRef, toRef,
                        commentData.getFilename(), contextIssue.getKey(), buildIssueLink(contextIssue.getKey(), request),
                        null == subtask ? null : subtask.getKey(), null == subtask ? null : buildIssueLink(subtask.getKey(), request));
            }
        }
    }

    private List<Issue> getIssues(Iterable<RevCommit> revisions) {
        // Keys go into a set so a key mentioned in several commits is looked up once; keys naming
        // no issue are dropped, and the list order follows the set's iteration order.
        Set<String> issueKeys = new HashSet<String>();
        for (RevCommit revision : revisions) {
            issueKeys.addAll(JiraUtilsImpl.getIssueKeysFromString(revision.getFullMessage()));
        }

        List<Issue> issues = new ArrayList<Issue>(issueKeys.size());
        for (String issueKey : issueKeys) {
            Issue iIssue = issueManager.getIssueObject(issueKey);
            if (iIssue != null) {
                issues.add(iIssue);
            }
        }
        return issues;
    }

    private ApplicationUser getAssignee(ApplicationUser commentAuthor, ApplicationUser revisionAuthor,
            Long projectId, Issue contextIssue) { //NOSONAR
        // The project comes from the context issue when present, otherwise from projectId.
        Project project = contextIssue == null ? projectManager.getProjectObj(projectId) : contextIssue.getProjectObject();
        // 17 is the "assignable user" permission
        if (revisionAuthor != null && permissionManager.hasPermission(17, project, revisionAuthor)) {
            return revisionAuthor;
        }
        // If neither user may be assigned in the project, null is returned: a new issue then has no
        // assignee and a new subtask goes to its reporter.
        if (permissionManager.hasPermission(17, project, commentAuthor)) {
            return commentAuthor;
        }
        return null;
    }

    private Issue createNewIssue(Long projectId, ApplicationUser reporter, ApplicationUser assignee, String filename, String text) {
        IssueInputParameters params = issueService.newIssueInputParameters();
        params.setReporterId(reporter.getName());
        params.setAssigneeId(assignee == null ? null : assignee.getName());
        params.setProjectId(projectId);
        params.setSummary(filename);
        params.setDescription(text);

        Project project = projectManager.getProjectObj(projectId);
        log.debug("Try to add ticket for project: " + project.getName() + ", projectKey: "
                + project.getKey());

        // Tries the project's non-subtask issue types in order and creates the issue with the
        // first type whose validation produces an issue.
        Collection<IssueType> types = project.getIssueTypes();
        for (IssueType type : types) {
            log.debug("Type: " + type.getName() + ", isSubTask: " + type.isSubTask());
            if (type.isSubTask()) {
                continue;
            }

            log.debug("  Adding issue");

            params.setIssueTypeId(type.getId());
            IssueService.CreateValidationResult validationResult = issueService.validateCreate(
                    reporter, params);

            if (validationResult.getIssue() != null) {
                return issueService.create(reporter, validationResult).getIssue();
            }

            ErrorCollection ec = validationResult.getErrorCollection();

            log.debug("Error messages: " + ec.getErrorMessages());
            log.debug("Errors: " + ec.getErrors().toString());

            // Another type is tried only when validation reported an error on the issue type; any
            // other error ends the loop and null is returned.
            if (!ec.getErrors().containsKey("issuetype")) {
                break;
            }

        }

        log.debug("Types total count: " + types.size());

        return null;
    }

    private IssueType getSubtaskType(Long projectId) {
        Project project = projectManager.getProjectObj(projectId);
        Collection<IssueType> allTypes = project.getIssueTypes();
        IssueType firstSubTaskType = null;
        for (IssueType type : allTypes) {
            if (type.isSubTask()) {
                if (SUBTASK_ISSUE_TYPE.equals(type.getId())) {
                    return type;
                } else if (firstSubTaskType == null) {
                    firstSubTaskType = type;
                }
            }
        }
        // Null when the project has no subtask type at all, which makes createNewSubtask log an
        // error and return null.
        return firstSubTaskType;
    }

    private Issue createNewSubtask(Issue parent, ApplicationUser reporter, ApplicationUser assignee, String comment, String text) {
        // Jira subtasks cannot have subtasks, so a review comment whose context is a subtask is
        // filed under that subtask's parent.
        if (parent != null && parent.isSubTask()) {
            parent = parent.getParentObject();
        }

        IssueType subtaskType = getSubtaskType(parent.getProjectObject().getId());

        if (subtaskType == null) {
            log.error("None subtask issue type exists");
            return null;
        }

        // The clone starts from the parent's field values; time tracking values and the created
        // and updated timestamps are cleared so they are not copied onto the subtask.
        MutableIssue mutableSubtask = issueFactory.cloneIssue(parent);
        mutableSubtask.setIssueTypeObject(subtaskType);
        mutableSubtask.setEstimate(null);
        mutableSubtask.setOriginalEstimate(null);
        mutableSubtask.setTimeSpent(null);
        mutableSubtask.setCreated(null);
        mutableSubtask.setUpdated(null);

        mutableSubtask.setSummary(comment);
        mutableSubtask.setDescription(text);

        // A failure to set the people is logged and creation goes on; when no assignable user was
        // found the reporter is assigned.
        try {
            mutableSubtask.setReporter(reporter);
            mutableSubtask.setAssignee(assignee == null ? reporter : assignee);
        } catch (Exception e) {
            log.error("Can't set reporter/assignee for subtask", e);
        }

        try {
            // After creation the subtask is linked to the parent both as a Jira subtask and
            // through the plugin's review linkage, watched by the reporter, and both issues are
            // reindexed; any exception in these steps returns null even when the issue itself was
            // created.
            Issue subtask = issueManager.createIssueObject(reporter, mutableSubtask);

            if (parent != null) {
                subTaskManager.createSubTaskIssueLink(parent, subtask, reporter);
                issueLinkageManager.linkIssues(IssueLinkageType.Type.GIT_CODE_REVIEW, parent.getId(), subtask.getId(), reporter);
                watcherManager.startWatching(reporter, subtask);
                issueIndexManager.reIndex(parent);
            }
            issueIndexManager.reIndex(subtask);

            return subtask;
        } catch (Exception ex) {
            log.error("Can't create subtask", ex);
            return null;
        }

    }

    private String buildCodeLink(Integer pullRequestId, int repoId, String commitId, String baseCommitId, String filename, long oldLineNumber,
            long newLineNumber, HttpServletRequest request) {
        if (null != pullRequestId) {
            return new StringBuilder(request.getScheme()) // "http"
                    .append("://")
                    .append(request.getServerName()) // "server"
                    .append(":")
                    .append(request.getServerPort()) // "8080"
                    .append(urlManager.getCompareDiffLink())
                    .append("?pullRequestId=")
                    .append(pullRequestId)
                    .append("#")
                    .append(filename)
                    .append("_")
                    .append((oldLineNumber == 0) ? "" : oldLineNumber).append("_")
                    .append((newLineNumber == 0) ? "" : newLineNumber).toString();
        } else if (baseCommitId != null) {
            return new StringBuilder(request.getScheme()) // "http"
                    .append("://")
                    .append(request.getServerName()) // "server"
                    .append(":")
                    .append(request.getServerPort()) // "8080"
                    .append(urlManager.getGitViewerCommitLink())
                    .append("?repoId=")
                    .append(repoId).append("&commitId=").append(commitId)
                    .append("#")
                    .append(filename)
                    .append("_")
                    .append((oldLineNumber == 0) ? "" : oldLineNumber).append("_").append((newLineNumber == 0) ? "" : newLineNumber).toString();
        } else {
            return new StringBuilder(request.getScheme()) // "http"
                    .append("://")
                    .append(request.getServerName()) // "server"
                    .append(":")
                    .append(request.getServerPort()) // "8080"
                    .append(urlManager.getGitViewerCommitLink())
                    .append("?repoId=")
                    .append(repoId).append("&commitId=").append(commitId)
                    .append("#")
                    .append(filename)
                    .append("_")
                    .append((oldLineNumber == 0) ? "" : oldLineNumber).append("_").append((newLineNumber == 0) ? "" : newLineNumber).toString();
        }
    }

    /**
     * Links to the browse page of a branch; the branch name is appended as given.
     */
    private String buildBranchLink(int repoId, String branch, HttpServletRequest request) {
        return new StringBuilder(request.getScheme()) // "http"
                .append("://")
                .append(request.getServerName()) // "server"
                .append(":")
                .append(request.getServerPort()) // "8080"
                .append(urlManager.getGitViewerBrowseLink())
                .append("?repoId=")
                .append(repoId)
                .append("&branchName=")
                .append(branch).toString();
    }

    /**
     * Links to the browse page of a folder at the given commit.
     */
    private String buildBrowseLink(int repoId, String commit, String path, HttpServletRequest request) {
        return new StringBuilder(request.getScheme()) // "http"
                .append("://")
                .append(request.getServerName()) // "server"
                .append(":")
                .append(request.getServerPort()) // "8080"
                .append(urlManager.getGitViewerBrowseLink())
                .append("?repoId=")
                .append(repoId)
                .append("&commitId=")
                .append(commit)
                .append("&path=")
                .append(path).toString();
    }

    private String buildProfileLink(AuthorInfo author, HttpServletRequest request) {
        // Prefixes the author's profile path with the scheme, host and port of the current
        // request.
        return request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + author.getProfileUrl();
    }

    private String buildIssueLink(String issueKey, HttpServletRequest request) {
        // Combines the request's scheme, host and port with the Jira base URL path and /browse/
        // followed by the key.
        return request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + urlManager.getJiraBaseUrl() + "/browse/"
                + issueKey;
    }

    /**
     * Builds the issue description in Jira wiki markup: [text|link] links, an h3 heading, {code}
     * blocks and a {quote} block. The heading names the branch when a branch name is given,
     * otherwise the commit; code[0] comes before the author line and quoted comment, code[1] after
     * it when not blank, and the diff and browse links close the text.
     */
    private String buildIssueText(String path, String branchName, String branchLink, String commitId, String commitLink,
            String diffLink, String browseLink, String[] code, String author, String comment) {
        // A null link becomes an empty string, leaving its slot in the closing parentheses empty.
        String diff = (diffLink == null) ? "" : String.format("[%s|%s]", i18n.getText("git.diff.codereview.link.to.diff"), diffLink);
        String browse = (browseLink == null) ? "" : String.format("[%s|%s]", i18n.getText("git.diff.codereview.link.browse"), browseLink);
        String branch = (branchLink == null) ? "" : String.format("[%s|%s]", branchName, branchLink);
        String commit = (commitLink == null) ? "" : String.format("[%s|%s]", commitId, commitLink);

        StringBuilder template = new StringBuilder();

        if (path != null) {
            if (branchName != null) {
                template.append("h3. ").append(i18n.getText("git.diff.codereview.subtask.path", path, branch)).append("\n");
            } else {
                template.append("h3. ").append(i18n.getText("git.diff.codereview.subtask.path.for-commit", path, commit)).append("\n");
            }
        }

        // code must be non-null here; createComment refuses a missing snippet before this is
        // called.
        template.append("{code}").append(code[0]).append("{code}");

        template.append(i18n.getText("git.diff.codereview.somebody.commented", author));

        template.append("\n");
        template.append("{quote}\n").append(comment).append("\n{quote}");
        if (!StringUtils.isBlank(code[1])) {
            template.append(String.format("{code}%s{code}", code[1]));
        }
        template.append(String.format("\n\n(%s | %s)", diff, browse));

        return template.toString();
    }

    private void sendEmail(String titleTemplate, String bodyTemplate, ApplicationUser author, ApplicationUser recipient, String[] code,
            String diffLink, String profileUrl, String comment, String fromBranch, String toBranch, String filename, String issueKey,
            String issueLink, String subtaskKey, String subtaskLink) {

        // Fills the template context; code may be null on edits, in which case both code entries
        // are null.
        Map<String, Object> context = new HashMap<>();

        context.put("diffLink", diffLink);
        context.put("codeBefore", code == null ? null : code[0]);
        context.put("codeAfter", code == null ? null : code[1]);
        context.put("author", author.getDisplayName());
        context.put("comment", comment);
        context.put("issueLink", issueLink);
        context.put("from", fromBranch);
        context.put("to", toBranch);
        context.put("issueKey", issueKey);
        context.put("profileUrl", profileUrl);
        context.put("filename", filename);
        context.put("subtaskKey", subtaskKey);
        context.put("subtaskLink", subtaskLink);
        // commitId gets the same value as 'to', which for comments outside pull requests is the
        // commented commit id passed by the callers.
        context.put("commitId", toBranch);

        try {
            // Send errors are logged for this recipient and not rethrown.
            emailUtils.sendMail(recipient, titleTemplate, bodyTemplate, context, null);
        } catch (Exception ex) {
            log.error("Error while email sending", ex);
        }
    }

    @Override
    public List<CommentData> findCommentsByRevision(String revisionHash) {
        // Commit-based lookups return an empty list while code comments are globally disabled; the
        // pull request lookups below are not gated by that switch.
        if (!globalSettingsManager.getEnabledCodeComments()) {
            return Collections.emptyList();
        }

        return Lists.transform(dao.listCommentsByCommitId(revisionHash), COMMENT_TO_DATA);
    }

    @Override
    public List<CommentData> findCommentsByRevisions(Collection<String> gitCommitsIds) {
        if (!globalSettingsManager.getEnabledCodeComments()) {
            return Collections.emptyList();
        }

        return Lists.transform(dao.listCommentsByCommitIds(gitCommitsIds), COMMENT_TO_DATA);
    }

    @Override
    public List<CommentData> findCommentsByRevisionAndFile(String revisionHash, String filename) {
        if (!globalSettingsManager.getEnabledCodeComments()) {
            return Collections.emptyList();
        }

        return Lists.transform(dao.listCommentsByFilenameAndCommitId(revisionHash, filename), COMMENT_TO_DATA);
    }

    @Override
    public List<CommentData> findCommentsByPullRequest(PullRequestData request) {
        return findCommentsByPullRequest(request.getId());
    }

    @Override
    public List<CommentData> findCommentsByPullRequest(int pullRequestId) {
        return Lists.transform(dao.listCommentsByPullRequest(pullRequestId), COMMENT_TO_DATA);
    }

    @Override
    public List<CommentData> findCommentsByPullRequestAndFile(int pullRequestId, String filename) {
        return Lists.transform(dao.listCommentsByFilenameAndPullRequest(pullRequestId, filename), COMMENT_TO_DATA);
    }

    private PullRequestData getSingleDataFromItemsList(List<PullRequestEntryV2> entries) {
        // Returns the first entry mapped, or null for an empty list; further entries are ignored.
        if (entries.isEmpty()) {
            return null;
        }

        return PULL_REQUEST_TO_DATA.apply(entries.get(0));
    }

    /**
    * @return {@code true} if an issue state matches the code review issue states requirements
    */
    private Boolean isIssueInCodeReviewStatus(String issueKey) {
        return isIssueInCodeReviewStatus(issueKey, null);
    }

    private Boolean isIssueInCodeReviewStatus(Issue issue) {
        return isIssueInCodeReviewStatus(issue, null);
    }

    /**
     * A key that names no issue fails the check and is reported with the resolved-status error,
     * whichever rule is configured.
     */
    private Boolean isIssueInCodeReviewStatus(String issueKey, List<OperationsStatusData> errors) {
        Issue issue = issueManager.getIssueObject(issueKey);
        if (null == issue && null != errors) {
            errors.add(OperationsStatusData.createImpossibleRequiredResolvedIssueStatus(issueKey));
        }
        return null == issue ? false : isIssueInCodeReviewStatus(issue, errors);
    }

    private Boolean isIssueInCodeReviewStatus(@NotNull Issue issue, List<OperationsStatusData> errors) {
        // Reads both settings on every call; errors may be null when the caller needs only the
        // boolean.
        Boolean gsCodeReviewRequiresResolvedStatus = globalSettingsManager
                .getCodeReviewRequiredResolvedStatus();
        Set<Integer> gsAcceptableCodeReviewStatuses = globalSettingsManager.getCodeReviewRequiredIssueStatusesIds();
        return isIssueInCodeReviewStatus(issue, gsCodeReviewRequiresResolvedStatus, gsAcceptableCodeReviewStatuses, errors);
    }

    private Boolean isIssueInCodeReviewStatus(@NotNull Issue issue, Boolean gsCodeReviewRequiresResolvedStatus,
            Set<Integer> gsAcceptableCodeReviewStatuses, List<OperationsStatusData> errors) {
        Boolean res = null;
        // Two exclusive rules: when a resolution is required, any set resolution passes whatever
        // the status; otherwise the status id, parsed as an integer, must be in the configured
        // set, e.g. id '10001' passes when the set holds 10001. A non-numeric status id throws
        // NumberFormatException.
        if (gsCodeReviewRequiresResolvedStatus) {
            res = null != issue.getResolutionObject();
            if (!res && errors != null) {
                errors.add(OperationsStatusData.createImpossibleRequiredResolvedIssueStatus(issue.getKey()));
            }
        } else {
            String currentStatusStr = issue.getStatusObject().getId();
            int currentStatus = Integer.parseInt(currentStatusStr);
            res = gsAcceptableCodeReviewStatuses.contains(currentStatus);
            if (!res && errors != null) {
                // Status names are resolved only on failure, to build the error message.
                Set<String> gsAcceptableCodeReviewStatuseNames = getStatusesNames(gsAcceptableCodeReviewStatuses);
                errors.add(OperationsStatusData.createImpossibleRequiredStecificIssueStatus(issue.getKey(), gsAcceptableCodeReviewStatuseNames));
            }
        }
        return res;
    }

    private Set<String> getStatusesNames(Set<Integer> statusesIds) {
        ApplicationUser currentUser = gitPluginPermissionManager.getCurrentUser();

        // Ids are compared as strings because Status ids are strings; ids that match no status are
        // simply absent from the result.
        Collection<String> strStatusesIds = Collections2.transform(statusesIds, Functions.toStringFunction());

        Collection<Status> allStatuses = statusService.getAllStatuses(currentUser).getReturnedValue();
        Set<String> statusesNames = new HashSet<String>();

        for (Status status : allStatuses) {
            if (strStatusesIds.contains(status.getId())) {
                statusesNames.add(status.getName());
            }
        }

        return statusesNames;
    }

    /**
     * Validation that pull request may be created
     * @throws ImpossiblePullRequestOperationsException - if it is impossible to open new
     *           pull request
     */
    private void assertPossibilityToCreateRequest(long issueId, int repoId, String fromBranch, String toBranch)
            throws ImpossiblePullRequestOperationsException {
        Issue issue = issueManager.getIssueObject(issueId);
        String issueKey = (issue == null) ? null : issue.getKey();
        boolean isSubTask = (issue == null) ? false : issue.isSubTask();
        // The request is built in CLOSED state so getOperationsStatus(PullRequestData) runs the
        // full checks instead of returning null for an open request; every remaining path returns
        // a status, so validationRes is not null below.
        PullRequestData pullRequestForValidation = new PullRequestData(ANY_ISSUE_ID, issueId, issueKey, isSubTask, repoId,
                PullRequestEntryV2.ConfType.BRANCH, fromBranch, PullRequestEntryV2.ConfType.BRANCH, toBranch, PullRequestEntryV2.State.CLOSED, null,
                null);

        OperationsStatusData validationRes = getOperationsStatus(pullRequestForValidation);
        // A non-null reason marks a refusal; its message is localized through i18n for the
        // exception, which also carries the status.
        if (validationRes.getReason() != null) {
            throw new ImpossiblePullRequestOperationsException(validationRes.getReasonMsg(i18n), validationRes);
        }
    }

}
