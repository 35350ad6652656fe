// Stand-in for Jira's IssueInputParameters: the values set, read back by the issue service.
package com.atlassian.jira.issue;

public class StubIssueInputParameters implements IssueInputParameters {
    public Long projectId;
    public String issueTypeId;
    public String summary;
    public String description;
    public String reporterName;
    public String assigneeName;

    public IssueInputParameters setProjectId(Long projectId) {
        this.projectId = projectId;
        return this;
    }

    public IssueInputParameters setIssueTypeId(String issueTypeId) {
        this.issueTypeId = issueTypeId;
        return this;
    }

    public IssueInputParameters setSummary(String summary) {
        this.summary = summary;
        return this;
    }

    public IssueInputParameters setDescription(String description) {
        this.description = description;
        return this;
    }

    public IssueInputParameters setReporterId(String reporterName) {
        this.reporterName = reporterName;
        return this;
    }

    public IssueInputParameters setAssigneeId(String assigneeName) {
        this.assigneeName = assigneeName;
        return this;
    }
}
