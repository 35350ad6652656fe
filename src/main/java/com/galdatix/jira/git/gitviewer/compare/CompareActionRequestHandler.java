/*
 * Validates and completes the parameters of a branch or tag comparison before the page renders.
 * validateParameters runs the steps in order. If a pull request id is given, handlePullRequestId
 * first rewrites the repository, branches and refs from the stored pull request. Next come the
 * superclass checks, then defaults for a missing or doubled base, then checks that the base
 * exists, an issue key check, resolution of baseCommit, and finally a lookup of an open pull
 * request. Each time a parameter is changed, requireRedirectAfterValidation is called so the
 * caller can send the user to the corrected address. baseCommit, pullRequestData and the lazily
 * built pullRequestInfoData hold the results for the view.
 */
package com.galdatix.jira.git.gitviewer.compare;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.util.I18nHelper;
import com.galdatix.jira.git.GitPluginPermissionManager;
import com.galdatix.jira.git.comments.OperationsStatusData;
import com.galdatix.jira.git.comments.PullRequestData;
import com.galdatix.jira.git.comments.PullRequestInfoData;
import com.galdatix.jira.git.comments.ReviewManager;
import com.galdatix.jira.git.gitmanager.MultipleGitRepositoryManager;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.jgit.revwalk.RevCommit;

public class CompareActionRequestHandler extends RepoActionRequestHandler {

    public CompareActionRequestHandler (
        Integer pullRequestId,
        String baseBranchName,
        String baseTagName,
        String issueKey,

        Integer repoId,
        String branchName,
        String tagName,
        String commitId,
        IssueService issueService,
        ReviewManager reviewManager,
        String contextPath
    ) {
        super(repoId, branchName, tagName, commitId);
        this.issueService = issueService;
        this.reviewManager = reviewManager;
        this.baseBranchName = baseBranchName;
        this.baseTagName = baseTagName;
        this.issueKey = issueKey;
        this.pullRequestId = pullRequestId;
        this.contextPath = contextPath;
    }

    @Override
    public void validateParameters(
            MultipleGitRepositoryManager multipleGitRepositoryManager,
            GitPluginPermissionManager permissionManager,
            I18nHelper i18n) {

        // This must run before the superclass validation, because it replaces the repo id and
        // branch, and those are the values the superclass checks.
        handlePullRequestId();
        super.validateParameters(multipleGitRepositoryManager, permissionManager, i18n);
        if(!getValidationErrors().isEmpty()) {
            return;
        }

        // The result is captured before any default is assigned. The issue-key branch step further
        // down needs to know whether the user gave no base at all.
        boolean noBaseGiven = hasNoBaseBranchOrTag();
        if (noBaseGiven) {
            requireRedirectAfterValidation();
            // Without a repository manager the base branch falls back to "", so the base checks
            // below are skipped.
            baseBranchName = getSingleGitManager() != null ? getSingleGitManager().getNonEmptyMainBranch() : "";
            baseTagName = "";
        } else if (!StringUtils.isBlank(baseBranchName) && !StringUtils.isBlank(baseTagName)) {
            // base branch and base tag both given: the branch has priority
            requireRedirectAfterValidation();
            baseTagName = "";
        }

        // The default main branch is checked here, before any switch to an issue-named branch.
        // That branch is only chosen later, and only if its log entry exists.
        validateBaseParams(i18n);
        if(!getValidationErrors().isEmpty()) {
            return;
        }

        if(getSingleGitManager() != null) {
            if (!StringUtils.isBlank(issueKey)) {
                // An issue key that resolves to no issue for the current user is cleared instead
                // of reported. The redirect then drops it from the address.
                if (null == issueService.getIssue(permissionManager.getCurrentUser(),  issueKey).getIssue()) {
                    issueKey = "";
                    requireRedirectAfterValidation();
                }
            }

            // No base given: try the branch named after the issue key
            if(!StringUtils.isBlank(issueKey) && noBaseGiven) {
                // Example: no base given and issueKey "ABC-1". The base first defaults to the main
                // branch. If a branch named "ABC-1" has a log entry, that branch becomes the base
                // instead.
                if (null != getSingleGitManager().getLogEntryByBranch(issueKey)) {
                    baseBranchName = issueKey;
                }
            }

            // A non-blank tag takes priority here. Since a branch plus a tag has already had its
            // tag cleared, a non-blank tag means only a tag was given.
            baseCommit = StringUtils.isBlank(baseTagName) ? getSingleGitManager().getLogEntryByBranch(baseBranchName) : getSingleGitManager().getLogEntryByTag(baseTagName);

            // Only when no id came in. The first open request between the base branch and the
            // compared branch is attached, and the redirect adds its id to the address.
            if (pullRequestId == null) {
                pullRequestData = reviewManager.findOpenRequest(getRepoId(), getBaseBranchName(), getBranchName());
                if (pullRequestData != null) {
                    pullRequestId = pullRequestData.getId();
                    requireRedirectAfterValidation();
                }
            }
        }
    }

    /**
     * Adds at most one error and stops at the first missing ref. A missing base branch is reported
     * before a missing tag.
     */
    public void validateBaseParams(I18nHelper i18n) {
        // baseBranch or BaseTag could be saved and if repo does not exist then this validation is not needed
        if(getSingleGitManager() == null) {
            return;
        }
        if(!StringUtils.isBlank(baseBranchName) && getSingleGitManager().getLogEntryByBranch(baseBranchName) == null) {
            // When a pull request is loaded, the error message also gets close and redirect
            // addresses plus the id, so the user can close the request whose branch is gone.
            // buildRedirectUrl is only reached in this case, which matters because it dereferences
            // pullRequestData.
            if (null != pullRequestData) {
                addErrorMessage(i18n.getText("git.error.branch.does.not.exist.open.pull-request",
                        StringEscapeUtils.escapeHtml(baseBranchName), buildCloseRequestUrl(), buildRedirectUrl(), String.valueOf(pullRequestId)));
            } else {
                addErrorMessage(i18n.getText("git.error.branch.does.not.exist", StringEscapeUtils.escapeHtml(baseBranchName)));
            }
            return;
        }

        if(!StringUtils.isBlank(baseTagName) && getSingleGitManager().getLogEntryByTag(baseTagName) == null) {
            addErrorMessage(i18n.getText("git.error.tag.does.not.exist", StringEscapeUtils.escapeHtml(baseTagName)));
            return;
        }
    }

    public boolean hasNoBaseBranchOrTag() {
        return StringUtils.isBlank(baseBranchName) && StringUtils.isBlank(baseTagName);
    }

    public String getBaseBranchName() {
        return baseBranchName;
    }

    public void setBaseBranchName(String baseBranchName) {
        this.baseBranchName = baseBranchName;
    }

    public String getBaseTagName() {
        return baseTagName;
    }

    public void setBaseTagName(String baseTagName) {
        this.baseTagName = baseTagName;
    }

    public String getIssueKey() {
        return issueKey;
    }

    /**
     * Returns without changes when no id is given or no stored request has it. In that case the
     * parameters from the request stay in force.
     */
    private void handlePullRequestId() {
        if (pullRequestId == null)
            return;

        PullRequestData pullRequest = reviewManager.getRequestById(pullRequestId);
        if (pullRequest == null)
            return;

        // The stored pull request overrides the user's repo and branch parameters.
        setRepoId(pullRequest.getRepoId());
        // toRef becomes the compared branch
        setBranchName(pullRequest.getToRef());
        // fromRef becomes the base branch
        setBaseBranchName(pullRequest.getFromRef());
        // other entities should be cleanUp
        setCommitId(null);
        // Tag and commit are nulled so that the base branch and compared branch set from the pull
        // request are the only refs in use.
        setBaseTagName(null);
        setTagName(null);

        pullRequestData = pullRequest;
    }

    String buildCloseRequestUrl() {
        // The message's form posts the id to this address.
        return contextPath + "/rest/gitplugin/1.0/review/pull-requests/close";
    }

    String buildRedirectUrl() {
        // Points to the issue the pull request belongs to. The caller must make sure
        // pullRequestData is non-null.
        return contextPath + "/browse/" + pullRequestData.getIssueKey();
    }

    public PullRequestInfoData getPullRequestInfoData() {
        // Built on the first call and cached afterwards. The cache is kept even if the parameters
        // change later, and pullRequestData may be null when no request was found.
        if (null == pullRequestInfoData) {
            OperationsStatusData statusData = reviewManager.getOperationsStatus(
                    pullRequestData,
                    issueKey,
                    getRepoId(),
                    baseBranchName,
                    getBranchName()
            );
            pullRequestInfoData = new PullRequestInfoData(pullRequestData, statusData, null);
        }
        return pullRequestInfoData;
    }

    public PullRequestData getPullrequestData() {
        return pullRequestData;
    }

    public RevCommit getBaseCommit() {
        return baseCommit;
    }

    public Integer getPullRequestId() {
        return pullRequestId;
    }

    private String baseBranchName;
    private String baseTagName;
    private String issueKey;

    private final String contextPath;
    private Integer pullRequestId;
    private final IssueService issueService;
    private final ReviewManager reviewManager;

    protected RevCommit baseCommit;
    protected PullRequestData pullRequestData;
    protected PullRequestInfoData pullRequestInfoData;
}
