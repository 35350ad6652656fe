// Stand-in for Jira's JiraContextNode: where a custom field applies.
package com.atlassian.jira.issue.context;

public interface JiraContextNode {
}
