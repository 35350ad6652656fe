/*
 * One row of the browse listing, or the parent-directory entry, serialized field by field.
 * setCommit fills all three commit fields from a JGit commit, so rows without a last commit leave
 * them null.
 */
package com.galdatix.jira.git.gitviewer.browse;

import com.atlassian.jira.util.JiraKeyUtils;
import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.opensymphony.util.TextUtils;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.eclipse.jgit.revwalk.RevCommit;

@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
public class GitViewerFileInfo {

    @XmlElement private String path;
    @XmlElement private String name;
    /**
     * Serialized under the name "directory" rather than the field name.
     */
    @XmlElement(name="directory") private boolean isDirectory;
    @XmlElement private String htmlCommitMessage;
    @XmlElement private String commitTimeIso;
    @XmlElement private String commitName;


    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isDirectory() {
        return isDirectory;
    }

    public void setDirectory(boolean isDirectory) {
        this.isDirectory = isDirectory;
    }

    /**
     * Marked HtmlSafe because setCommit already escaped the message and added issue links, so
     * Velocity must not escape it again.
     */
    @HtmlSafe
    public String getHtmlCommitMessage() {
        return htmlCommitMessage;
    }

    /**
     * commitName is the commit's hex object id from RevCommit.name(). The time string arrives
     * already formatted by the caller.
     */
    public void setCommit(RevCommit commit, String commitTimeIso) {
        this.commitTimeIso = commitTimeIso;
        this.commitName = commit.name();
        this.htmlCommitMessage = getLinkedLogMessageHtml(commit);
    }

    public String getCommitTimeIso() {
        return commitTimeIso;
    }

    public String getCommitName() {
        return commitName;
    }

    private String getLinkedLogMessageHtml(RevCommit revision) {
        // The short message is trimmed and escaped from plain text to HTML before Jira issue keys
        // are linked. Escaping first keeps the link markup from being escaped away.
        return JiraKeyUtils.linkBugKeys(TextUtils.plainTextToHtml(revision.getShortMessage().trim()));
    }
}
