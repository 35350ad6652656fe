// Stand-in for Jira's StatusCategory: the group of a status (to do, in progress, done) and its colour.
package com.atlassian.jira.issue.status.category;

public interface StatusCategory {
    String getColorName();
}
