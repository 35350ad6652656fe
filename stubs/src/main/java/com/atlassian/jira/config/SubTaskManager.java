// Stand-in for Jira's SubTaskManager: makes an issue a sub-task of another.
package com.atlassian.jira.config;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

public interface SubTaskManager {

    void createSubTaskIssueLink(Issue parentIssue, Issue subTaskIssue, ApplicationUser remoteUser);
}
