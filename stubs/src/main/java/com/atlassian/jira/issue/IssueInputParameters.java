// Stand-in for Jira's IssueInputParameters: the field values for creating an issue.
package com.atlassian.jira.issue;

public interface IssueInputParameters {
    IssueInputParameters setProjectId(Long projectId);

    IssueInputParameters setIssueTypeId(String issueTypeId);

    IssueInputParameters setSummary(String summary);

    IssueInputParameters setDescription(String description);

    IssueInputParameters setReporterId(String reporterName);

    IssueInputParameters setAssigneeId(String assigneeName);
}
