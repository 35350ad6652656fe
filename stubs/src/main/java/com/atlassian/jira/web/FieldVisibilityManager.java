// Stand-in for Jira's FieldVisibilityManager: tells whether a field is hidden for an issue.
package com.atlassian.jira.web;

import com.atlassian.jira.issue.Issue;

public interface FieldVisibilityManager {

    boolean isFieldHidden(String fieldId, Issue issue);
}
