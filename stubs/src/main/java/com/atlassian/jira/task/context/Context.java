// Stand-in for Jira's task Context: where a long task reports its progress.
package com.atlassian.jira.task.context;

public interface Context {
}
