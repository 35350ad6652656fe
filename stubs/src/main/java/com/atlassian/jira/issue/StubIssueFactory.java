// Stand-in for Jira's IssueFactory: copies an issue's fields into a new, not yet stored issue.
package com.atlassian.jira.issue;

public class StubIssueFactory implements IssueFactory {
    public StubIssueFactory() {
    }

    public MutableIssue cloneIssue(Issue issue) {
        // The description is copied only when the source is a StubIssue, while Jira's cloneIssue
        // copies it from any issue.
        return new StubIssue(issue);
    }
}
