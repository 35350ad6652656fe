// Stand-in for Jira's Issue: read access to an issue.
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

import java.sql.Timestamp;

public interface Issue {
    Long getId();

    String getKey();

    String getSummary();

    Long getProjectId();

    Project getProjectObject();

    IssueType getIssueTypeObject();

    Priority getPriorityObject();

    Resolution getResolutionObject();

    Status getStatusObject();

    Issue getParentObject();

    boolean isSubTask();

    ApplicationUser getAssignee();

    ApplicationUser getReporter();

    Timestamp getUpdated();
}
