/*
 * Holds the data the activity stream needs to render one commit entry. The provider fills it
 * through the no-argument constructor and the setters. The renderer then reads it back through the
 * getters to build the entry title, the commit link and the summary. No checks are done on any
 * value, so null or empty values reach the templates as they are.
 */
package com.galdatix.jira.git.activitystream;

import com.atlassian.jira.issue.Issue;
import com.galdatix.jira.git.issuetabpanels.changes.RevisionData;

import java.util.Collection;

class CommitActivity {

    private String baseUrl;
    private String authorName;
    private String authorProfileUrl;
    /**
     * Numeric repository id that the renderer puts into the commit viewer link as the repoId query
     * parameter.
     */
    private int repoId;
    /**
     * Issues referenced by the commit message, already resolved for the current user; the title
     * template receives this collection as is.
     */
    private Collection<Issue> issues;
    private String commitHash;
    /**
     * Full revision record that the summary template renders under the name commit.
     */
    private RevisionData commitData;

    /**
     * Lets the provider create an empty instance and set each field one by one.
     */
    public CommitActivity(){}
    
    public CommitActivity(String baseUrl, String authorName, String authorProfileUrl, int repoId, 
                          Collection<Issue> issues, String commitHash, RevisionData commitData){
        this.baseUrl = baseUrl;
        this.authorName = authorName;
        this.authorProfileUrl = authorProfileUrl;
        this.repoId = repoId;
        this.issues = issues;
        this.commitHash = commitHash;
        this.commitData = commitData;
    }
    
    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getAuthorName() {
        return authorName;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    public String getAuthorProfileUrl() {
        return authorProfileUrl;
    }

    public void setAuthorProfileUrl(String authorProfileUrl) {
        this.authorProfileUrl = authorProfileUrl;
    }

    public int getRepoId() {
        return repoId;
    }

    public void setRepoId(int repoId) {
        this.repoId = repoId;
    }

    public Collection<Issue> getIssues() {
        return issues;
    }

    public void setIssues(Collection<Issue> issues) {
        this.issues = issues;
    }

    public String getCommitHash() {
        return commitHash;
    }

    public void setCommitHash(String commitHash) {
        this.commitHash = commitHash;
    }

    public RevisionData getCommitData(){
        return commitData;
    }
    
    public void setCommitData(RevisionData data){
        commitData = data;
    }
}
