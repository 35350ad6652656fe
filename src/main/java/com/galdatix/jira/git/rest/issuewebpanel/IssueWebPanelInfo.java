/*
 * Carries the summary for the issue panel: the commit count, the branch list and two flags for
 * whether branch and pull-request creation are offered. JAXB serializes it through field access.
 */
package com.galdatix.jira.git.rest.issuewebpanel;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class IssueWebPanelInfo {
    
    /**
     * Fields are package-private but are still serialized because the accessor type is FIELD. As
     * wrapper types, they can be null.
     */
    Integer commitCount;
    List <BranchInfo> branches;
    Boolean enableBranchCreation;
    Boolean enablePullReqCreation;
    
    public IssueWebPanelInfo() {
    }

    /**
     * Stores the given list itself, not a copy, so later changes to that list show in this object.
     */
    public IssueWebPanelInfo(Integer commitCount, List<BranchInfo> branches, Boolean enableBranchCreation,
            Boolean enablePullReqCreation) {
        super();
        this.commitCount = commitCount;
        this.branches = branches;
        this.enableBranchCreation = enableBranchCreation;
        this.enablePullReqCreation = enablePullReqCreation;
    }

    public Integer getCommitCount() {
        return commitCount;
    }

    public void setCommitCount(Integer commitCount) {
        this.commitCount = commitCount;
    }

    public List<BranchInfo> getBranches() {
        return branches;
    }

    public void setBranches(List<BranchInfo> branches) {
        this.branches = branches;
    }

    public Boolean getEnableBranchCreation() {
        return enableBranchCreation;
    }

    public void setEnableBranchCreation(Boolean enableBranchCreation) {
        this.enableBranchCreation = enableBranchCreation;
    }

    public Boolean getEnablePullReqCreation() {
        return enablePullReqCreation;
    }

    public void setEnablePullReqCreation(Boolean enablePullReqCreation) {
        this.enablePullReqCreation = enablePullReqCreation;
    }

}
