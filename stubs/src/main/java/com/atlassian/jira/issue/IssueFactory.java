// Stand-in for Jira's IssueFactory: makes new issue objects.
package com.atlassian.jira.issue;

public interface IssueFactory {
    MutableIssue cloneIssue(Issue issue);
}
