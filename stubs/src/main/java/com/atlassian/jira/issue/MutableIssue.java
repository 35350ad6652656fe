// Stand-in for Jira's MutableIssue: an issue whose fields can be set, then stored.
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.user.ApplicationUser;

import java.sql.Timestamp;

public interface MutableIssue extends Issue {
    void setSummary(String summary);

    void setDescription(String description);

    void setIssueTypeObject(IssueType issueType);

    void setReporter(ApplicationUser reporter);

    void setAssignee(ApplicationUser assignee);

    void setCreated(Timestamp created);

    void setUpdated(Timestamp updated);

    void setEstimate(Long estimate);

    void setOriginalEstimate(Long originalEstimate);

    void setTimeSpent(Long timeSpent);

    void store();
}
