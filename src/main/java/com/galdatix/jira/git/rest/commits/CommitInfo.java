/*
 * Holds one git commit for JSON/XML output. It is built from a JGit RevCommit plus values the
 * caller has already worked out: the formatted commit time, author data, the linked issue summary,
 * the review comment count and the smart-commit result. The constructor copies everything it needs
 * into plain fields, so the object keeps no reference to the RevCommit. The class has no setters.
 */
package com.galdatix.jira.git.rest.commits;

import com.atlassian.jira.util.JiraKeyUtils;
import com.alnodex.common.bean.AuthorInfo;
import com.opensymphony.util.TextUtils;

import javax.xml.bind.annotation.XmlElement;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.eclipse.jgit.revwalk.RevCommit;

/**
 * When Jackson reads this type, it skips any unknown JSON properties instead of failing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CommitInfo {
    @XmlElement
    private String commitTimeIso;
    @XmlElement
    private String authorDisplayName;
    @XmlElement
    private String authorUserName;
    @XmlElement
    private String authorAvatarLink;
    @XmlElement
    private String issueLink;
    @XmlElement
    private String commitMessage;
    @XmlElement
    private String revisionId;
    @XmlElement
    private String issueSummary;
    @XmlElement
    private String jiraProfileLink;
    @XmlElement
    private int repoId;
    @XmlElement
    private int commentsCount;
    @XmlElement
    private String smartCommitProcessingResult;

    public CommitInfo(int repoId, RevCommit commit, String commitTimeIso, AuthorInfo authorInfo,
                      String issueSummary, int commentsCount, String smartCommitProcessingResult) {
        this.commitTimeIso = commitTimeIso;
        // authorInfo is dereferenced right away, so a null value throws NullPointerException.
        this.authorDisplayName = authorInfo.getDisplayName();
        this.authorAvatarLink = authorInfo.getAvatarUrl();
        this.authorUserName = authorInfo.getUserName();
        // JGit's short message is the first paragraph of the commit message folded onto one line,
        // and it is kept here as plain text.
        this.commitMessage = commit.getShortMessage();
        // issueLink is built from the same short message, HTML-escaped first and then with Jira
        // issue keys turned into links. Escaping first means markup inside a commit message is
        // shown as text and not rendered.
        this.issueLink = JiraKeyUtils.linkBugKeys(TextUtils.plainTextToHtml(commit.getShortMessage()));
        // This is the full 40-character hex SHA-1 of the commit.
        this.revisionId = commit.getId().name();
        this.issueSummary = issueSummary;
        this.commentsCount = commentsCount;
        this.jiraProfileLink = authorInfo.getProfileUrl();
        this.repoId = repoId;
        this.smartCommitProcessingResult = smartCommitProcessingResult;
    }

    public String getCommitTimeIso() {
        return commitTimeIso;
    }

    /**
     * The int field is widened to long on the way out.
     */
    public long getRepoId() {
        return repoId;
    }

    public String getAuthorDisplayName() {
        return authorDisplayName;
    }

    public String getAuthorAvatarLink() {
        return authorAvatarLink;
    }

    public String getIssueLink() {
        return issueLink;
    }

    public String getCommitMessage() {
        return commitMessage;
    }

    public String getRevisionId() {
        return revisionId;
    }

    public String getissueSummary() {
        return issueSummary;
    }

    public String getJiraProfileLink() {
        return jiraProfileLink;
    }

    public String getAuthorUserName() {
        return authorUserName;
    }

    public int getCommentsCount() {
        return commentsCount;
    }

    public String getSmartCommitProcessingResult() {
        return smartCommitProcessingResult;
    }
}
