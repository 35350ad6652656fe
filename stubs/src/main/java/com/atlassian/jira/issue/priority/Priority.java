// Stand-in for Jira's Priority: an issue's priority.
package com.atlassian.jira.issue.priority;

public interface Priority {
    String getName();

    String getDescription();

    String getCompleteIconUrl();

    Long getSequence();
}
