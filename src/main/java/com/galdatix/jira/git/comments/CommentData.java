/*
 * Holds one code-review comment in the form sent to clients: its text, an ISO time string, the
 * issue it created, its repository, file, commit, old and new line numbers, the author details and
 * ready-made HTML linking that issue. The static buildCommentData turns a stored ReviewCommentV2
 * into this form. It asks the issue manager for the issue and the user utility for the time and
 * the author, then passes everything to the constructor. Apart from the two line numbers, every
 * field is fixed at construction.
 */
package com.galdatix.jira.git.comments;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.util.JiraKeyUtils;
import com.alnodex.common.bean.AuthorInfo;
import com.galdatix.jira.git.ao.model.ReviewCommentV2;
import com.galdatix.jira.git.users.GitJiraUsersUtil;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class CommentData
{
    public static CommentData buildCommentData(ReviewCommentV2 comment, GitJiraUsersUtil gitJiraUsersUtil,
                                               IssueManager issueManager)
    {
        // The issue is looked up only when the comment created one; a null id, or a null result
        // from the manager, leaves issue null and the link empty.
        Issue issue = (comment.getCreatedIssueId() == null) ? null : issueManager.getIssueObject(comment.getCreatedIssueId());
        // Double quotes in the generated link markup are replaced by single quotes, so the stored
        // string carries no double-quote character.
        String issueLinkHtml = (issue == null) ? null : JiraKeyUtils.linkBugKeys(issue.getKey()).replace("\"", "'");

        // Time and author go through gitJiraUsersUtil rather than being copied raw; every other
        // value passes straight from the entity.
        return new CommentData(comment.getID(), comment.getCommentText(), gitJiraUsersUtil.formatToIsoForCurrentUser(comment.getCommentTime()), comment.getCreatedIssueId(),
                comment.getRepoId(), comment.getFilename(), comment.getCommit(), comment.getOldLineNumber(),
                comment.getNewLineNumber(), gitJiraUsersUtil.getAuthorInfoByJiraName(comment.getAuthor()), issueLinkHtml);
    }

    private final int id;
    private final String text;
    private final String timeIso;
    private final Long issueId;
    private final int repoId;
    private final String filename;
    private final String commitId;

    // mutable members
    private Long oldLineNumber;
    private Long newLineNumber;

    private final AuthorInfo authorInfo;
    private final String issueLinkHtml;

    public CommentData(int id, String text, String timeIso, Long issueId, int repoId, String filename, String commitId, Long oldLineNumber, Long newLineNumber, AuthorInfo authorInfo, String issueLinkHtml)
    {
        this.id = id;
        this.text = text;
        this.timeIso = timeIso;
        this.issueId = issueId;
        this.repoId = repoId;
        this.filename = filename;
        this.commitId = commitId;
        this.oldLineNumber = oldLineNumber;
        this.newLineNumber = newLineNumber;
        this.authorInfo = authorInfo;
        // A missing link becomes an empty string, so getIssueLinkHtml never returns null, unlike
        // PullRequestData, which keeps null.
        this.issueLinkHtml = (issueLinkHtml == null) ? "" : issueLinkHtml;
    }

    public AuthorInfo getAuthorInfo()
    {
        return authorInfo;
    }

    public String getIssueLinkHtml()
    {
        return issueLinkHtml;
    }

    public int getId()
    {
        return id;
    }

    public String getText()
    {
        return text;
    }

    public String getTimeIso()
    {
        return timeIso;
    }

    public Long getIssueId()
    {
        return issueId;
    }

    public int getRepoId()
    {
        return repoId;
    }

    public String getFilename()
    {
        return filename;
    }

    public String getCommitId()
    {
        return commitId;
    }

    public Long getNewLineNumber()
    {
        return newLineNumber;
    }

    public Long getOldLineNumber()
    {
        return oldLineNumber;
    }

    /**
     * The line numbers are the only state that can change after construction, but ConversationsMap
     * computes its key once at build time, so changing them later does not move the comment to
     * another conversation.
     */
    public void setOldLineNumber(Long oldLineNumber)
    {
        this.oldLineNumber = oldLineNumber;
    }

    public void setNewLineNumber(Long newLineNumber)
    {
        this.newLineNumber = newLineNumber;
    }
}
