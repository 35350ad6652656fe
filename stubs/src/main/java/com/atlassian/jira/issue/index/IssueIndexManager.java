// Stand-in for Jira's IssueIndexManager: reindexes issues after changes.
package com.atlassian.jira.issue.index;

import com.atlassian.jira.issue.Issue;

import java.util.Collection;

public interface IssueIndexManager {

    void reIndex(Issue issue) throws IndexException;

    long reIndexIssueObjects(Collection<? extends Issue> issues) throws IndexException;
}
