/*
 * Records whether a pull request may be opened and, when it may not, why, together with the issue
 * key, issue link HTML and pull request id behind the refusal. Each static factory fixes one
 * outcome: createPossible is the only one that allows opening, and every other one sets a Reason.
 * getReasonMsg later turns that reason into a localized message through the I18nResolver, filling
 * in the issue key or the joined list of acceptable statuses.
 */
package com.galdatix.jira.git.comments;

import com.atlassian.jira.util.JiraKeyUtils;
import com.atlassian.sal.api.message.I18nResolver;
import com.galdatix.jira.git.exception.internal.InternalGitPluginErrorException;

import java.io.Serializable;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import org.apache.commons.lang.StringUtils;

@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class OperationsStatusData
{
    public static final String COMMA_SEPARATOR = ", ";

    /**
     * Each constant selects one message key in getReasonMsg, so a new constant needs a case there
     * or that method throws.
     */
    public enum Reason
    {
        OPEN_FOR_COMPARE_PARAMS,
        OPEN_FOR_ISSUE,
        ISSUE_STATUS_REQUIRED_RESOLVED_STATUS,
        ISSUE_STATUS_REQUIRED_SPECIFIC_STATUS,
        BRANCH_DELETED,
        GIT_VIEWER_DISABLED,
        PULL_REQUEST_CREATION_DISABLED
    }

    public static OperationsStatusData createPossible()
    {
        // No reason, issue key or id is set, so getReasonMsg returns null and the link stays null
        // for this status.
        return new OperationsStatusData(true, null, null, null);
    }

    public static OperationsStatusData createImpossibleForCompareParams(PullRequestData request)
    {
        // The given request's issue key and id are recorded as the cause of the refusal.
        return new OperationsStatusData(false, Reason.OPEN_FOR_COMPARE_PARAMS, request.getIssueKey(), request.getId());
    }

    public static OperationsStatusData createImpossibleToOpenSecondForIssue(String reasonIssueKey, int reasonPullRequestId)
    {
        return new OperationsStatusData(false, Reason.OPEN_FOR_ISSUE, reasonIssueKey, reasonPullRequestId);
    }

    public static OperationsStatusData createImpossibleRequiredResolvedIssueStatus(String reasonIssueKey)
    {
        return new OperationsStatusData(false, Reason.ISSUE_STATUS_REQUIRED_RESOLVED_STATUS, reasonIssueKey, null);
    }

    public static OperationsStatusData createImpossibleRequiredStecificIssueStatus(String reasonIssueKey, Set<String> acceptableStatuses)
    {
        OperationsStatusData res = new OperationsStatusData(false, Reason.ISSUE_STATUS_REQUIRED_SPECIFIC_STATUS, reasonIssueKey, null);
        // Statuses are joined with ", ", so {"Open", "Review"} gives "Open, Review", in the Set's
        // iteration order. This is the only factory that sets acceptableStatuses, so for every
        // other status it stays null.
        res.acceptableStatuses = StringUtils.join(acceptableStatuses, COMMA_SEPARATOR);
        return res;
    }

    public static OperationsStatusData createBranchDeleted(String reasonIssueKey)
    {
        return new OperationsStatusData(false, Reason.BRANCH_DELETED, reasonIssueKey, null);
    }

    public static OperationsStatusData createGitViewerDisabled(String reasonIssueKey)
    {
        return new OperationsStatusData(false, Reason.GIT_VIEWER_DISABLED, reasonIssueKey, null);
    }
    
    public static OperationsStatusData createPullreqCreationDisabled(String reasonIssueKey)
    {
        return new OperationsStatusData(false, Reason.PULL_REQUEST_CREATION_DISABLED, reasonIssueKey, null);
    }

    private final boolean possibleToOpen;
    private final Reason reason;
    private final String reasonIssueKey;
    private final String reasonIssueLinkHtml;
    private final Integer reasonPullRequestId;

    /**
     * Not final because createImpossibleRequiredStecificIssueStatus assigns it after the private
     * constructor has run.
     */
    private String acceptableStatuses;

    private OperationsStatusData(boolean possibleToOpen, Reason reason, String reasonIssueKey, Integer reasonPullRequestId)
    {
        this.possibleToOpen = possibleToOpen;
        this.reason = reason;
        this.reasonIssueKey = reasonIssueKey;
        // The link HTML is derived once from the key; with no key it stays null.
        this.reasonIssueLinkHtml = reasonIssueKey == null ? null : JiraKeyUtils.linkBugKeys(reasonIssueKey);
        this.reasonPullRequestId = reasonPullRequestId;
    }

    public boolean isPossibleToOpen()
    {
        return possibleToOpen;
    }

    public Reason getReason()
    {
        return reason;
    }

    public String getReasonIssueKey()
    {
        return reasonIssueKey;
    }

    public String getReasonIssueLinkHtml()
    {
        return reasonIssueLinkHtml;
    }

    public Integer getReasonPullRequestId()
    {
        return reasonPullRequestId;
    }

    public String getAcceptableStatuses()
    {
        return acceptableStatuses;
    }

    public String getReasonMsg(I18nResolver i18n)
    {
        // Only createPossible leaves the reason null, so a status that allows opening has no
        // message.
        if (reason == null)
        {
            return null;
        }
        switch (reason)
        {
            case ISSUE_STATUS_REQUIRED_RESOLVED_STATUS:
                return i18n.getText("bbb.gp.gitviewer.control-pull-request.error.html.issue-state.needs-resolved-status");
            case ISSUE_STATUS_REQUIRED_SPECIFIC_STATUS:
                return i18n.getText("bbb.gp.gitviewer.control-pull-request.error.html.issue-state.needs-specific-status", new Serializable[]{acceptableStatuses});
            case OPEN_FOR_COMPARE_PARAMS:
                // An empty string fills the second argument, so any second placeholder in these
                // two messages renders blank.
                return i18n.getText("bbb.gp.gitviewer.control-pull-request.error.text.open-for-compare-params", new Serializable[]{reasonIssueKey, ""});
            case OPEN_FOR_ISSUE:
                return i18n.getText("bbb.gp.gitviewer.control-pull-request.error.text.open-for-issue", new Serializable[]{reasonIssueKey, ""});
            case BRANCH_DELETED:
                return i18n.getText("bbb.gp.gitviewer.control-pull-request.error.branch-deleted", new Serializable[]{reasonIssueKey});
            case GIT_VIEWER_DISABLED:
                return i18n.getText("bbb.gp.gitviewer.control-pull-request.error.gitviewer-disabled", new Serializable[]{reasonIssueKey});
            case PULL_REQUEST_CREATION_DISABLED:
                return i18n.getText("bbb.gp.gitviewer.control-pull-request.error.pullreq-creation-disabled", new Serializable[]{reasonIssueKey});
            // All seven constants have cases above and a null reason has already returned, so this
            // is reached only if Reason gains a constant without a matching case.
            default:
                throw new InternalGitPluginErrorException("Internal error. Unknown OperationsStatusData");
        }
    }
}
