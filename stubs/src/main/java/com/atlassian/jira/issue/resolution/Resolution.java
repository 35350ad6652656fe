// Stand-in for Jira's Resolution: how a resolved issue was resolved.
package com.atlassian.jira.issue.resolution;

public interface Resolution {
    String getName();
}
