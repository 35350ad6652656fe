/*
 * Holds one branch's details for a web panel. JAXB serializes it field by field, so the output
 * names follow the field names rather than the getters.
 */
package com.galdatix.jira.git.rest.issuewebpanel;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class BranchInfo {

    private String name;
    private int repoId;
    private String repoName;
    /**
     * True only when ahead and behind carry real counts: the nine-argument constructor sets it and
     * the seven-argument one clears it.
     */
    private boolean isAheadBehindPresented;
    private int ahead;
    private int behind;
    private boolean isGitViewerEnabled;
    /**
     * Has no getter, but field access still puts it in the output.
     */
    private boolean isRepoApiEnabled;
    /**
     * Excluded from XML/JSON output, so the commit id is only available to server-side code
     * through its getter.
     */
    @XmlTransient
    private String commitId;
    private String externalUrl;
 
    /**
     * Needed by JAXB to create instances; all fields start at their defaults.
     */
    public BranchInfo() {
    }

    /**
     * Delegates the shared fields to the seven-argument constructor, which clears
     * isAheadBehindPresented, and then sets the counts and the flag. The flag must therefore be
     * set after that call.
     */
    public BranchInfo(String name, int repoId, String repoName, boolean isGitViewerEnabled, boolean isRepoApiEnabled, String commitId,
            String externalUrl, int ahead, int behind) {
        this(name, repoId, repoName, isGitViewerEnabled,isRepoApiEnabled, commitId, externalUrl);
        this.ahead = ahead;
        this.behind = behind;
        isAheadBehindPresented = true;

    }
    
    public BranchInfo(String name, int repoId, String repoName, boolean isGitViewerEnabled,boolean isRepoApiEnabled, String commitId,
            String externalUrl) {
        super();
        this.name = name;
        this.repoId = repoId;
        this.repoName = repoName;
        this.isGitViewerEnabled = isGitViewerEnabled;
        this.isRepoApiEnabled = isRepoApiEnabled;
        this.commitId = commitId;
        isAheadBehindPresented = false;
        this.externalUrl = externalUrl;
    }
    
    /**
     * Always goes through the nine-argument constructor, so the copy reports ahead/behind as
     * present even when the source did not. It carries the source's counts, which stay 0 if they
     * were never set.
     */
    public BranchInfo(BranchInfo other) {
        this(other.name, other.repoId, other.repoName, other.isGitViewerEnabled, other.isRepoApiEnabled, other.commitId, other.externalUrl, other.ahead, other.behind);
    }

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public int getRepoId() {
        return repoId;
    }
    public String getRepoName() {
        return repoName;
    }
    public void setRepoName(String repoName) {
        this.repoName = repoName;
    }
    public void setRepoId(int repoId) {
        this.repoId = repoId;
    }
    public int getAhead() {
        return ahead;
    }
    public void setAhead(int ahead) {
        this.ahead = ahead;
    }
    public int getBehind() {
        return behind;
    }
    public void setBehind(int behind) {
        this.behind = behind;
    }
    public boolean getIsGitViewerEnabled() {
        return isGitViewerEnabled;
    }
    public void setIsGitViewerEnabled(boolean isGitViewerEnabled) {
        this.isGitViewerEnabled = isGitViewerEnabled;
    }
    public boolean getIsAheadBehindPresented() {
        return isAheadBehindPresented;
    }
    public void setIsAheadBehindPresented(boolean isAheadBehindPresent) {
        this.isAheadBehindPresented = isAheadBehindPresent;
    }
    public String getCommitId() {
        return commitId;
    }
    public void setCommitId(String commitId) {
        this.commitId = commitId;
    }
    public String getExternalUrl() {
        return externalUrl;
    }
    public void setExternalUrl(String externalUrl) {
        this.externalUrl = externalUrl;
    }

}
