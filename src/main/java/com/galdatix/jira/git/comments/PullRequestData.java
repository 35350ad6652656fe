/*
 * Holds a pull request as sent to clients: its ids, the issue it belongs to, source and target
 * refs, state, author and creation time, plus link HTML and a sub-task flag for the issue.
 * createPullRequestData reads a stored PullRequestEntryV2 and looks up its issue through the issue
 * manager. It then passes the entry fields, with the issue's key and sub-task flag, to the
 * constructor, which also derives the link.
 */
package com.galdatix.jira.git.comments;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.util.JiraKeyUtils;
import com.galdatix.jira.git.ao.model.PullRequestEntryV2;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class PullRequestData
{
    public static PullRequestData createPullRequestData(PullRequestEntryV2 entry, IssueManager issueManager)
    {
        // If the manager returns null for the issue id, the key and link stay null and the request
        // counts as not a sub-task.
        Issue issue = issueManager.getIssueObject(entry.getIssueId());
        String issueKey = issue == null ? null : issue.getKey();
        boolean isSubTask = issue == null ? false : issue.isSubTask();
        return new PullRequestData(entry.getID(), entry.getIssueId(), issueKey, isSubTask, entry.getRepoId(),
                entry.getFromType(), entry.getFromRef(), entry.getToType(), entry.getToRef(),
                entry.getState(), entry.getAuthor(), entry.getCreateTime());
    }

    private final int id;
    /**
     * Holds the stored issue id even when the issue cannot be resolved, so it can be set while
     * issueKey is null.
     */
    private final long issueId;
    private final String issueKey;
    private final boolean isSubTask;
    private final String issueLinkHtml;
    private final int repoId;
    private final String fromRef;
    private final String toRef;
    private final PullRequestEntryV2.State state;
    private final String author;
    private final Date createTime;

    public PullRequestData(int id, long issueId, String issueKey, boolean isSubIssue, int repoId, PullRequestEntryV2.ConfType fromType,
            String fromRef, PullRequestEntryV2.ConfType toType, String toRef, PullRequestEntryV2.State state, String author, Date createTime)
    {
        this.id = id;
        this.issueId = issueId;
        this.issueKey = issueKey;
        // The parameter named isSubIssue fills the isSubTask field.
        this.isSubTask = isSubIssue;
        // Unlike CommentData, a missing key leaves the link null rather than empty, so callers of
        // getIssueLinkHtml must handle null.
        this.issueLinkHtml = (issueKey == null) ? null : JiraKeyUtils.linkBugKeys(issueKey);
        this.repoId = repoId;
        this.fromRef = fromRef;
        this.toRef = toRef;
        this.state = state;
        this.author = author;
        this.createTime = createTime;
    }

    public int getId()
    {
        return id;
    }

    public long getIssueId()
    {
        return issueId;
    }

    public String getIssueKey()
    {
        return issueKey;
    }

    public boolean isSubTask()
    {
        return isSubTask;
    }

    public String getIssueLinkHtml()
    {
        return issueLinkHtml;
    }

    public int getRepoId()
    {
        return repoId;
    }

    public String getFromRef()
    {
        return fromRef;
    }

    public String getToRef()
    {
        return toRef;
    }

    public PullRequestEntryV2.State getState()
    {
        return state;
    }

    public String getAuthor()
    {
        return author;
    }

    public Date getCreateTime()
    {
        return createTime;
    }
}
