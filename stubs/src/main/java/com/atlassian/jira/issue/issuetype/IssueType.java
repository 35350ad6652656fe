// Stand-in for Jira's IssueType: an issue's type (Task, Bug, Sub-task...).
package com.atlassian.jira.issue.issuetype;

public interface IssueType {
    String getId();

    String getName();

    String getDescription();

    String getCompleteIconUrl();

    boolean isSubTask();
}
