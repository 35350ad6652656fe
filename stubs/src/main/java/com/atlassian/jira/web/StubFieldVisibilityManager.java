// Stand-in for Jira's FieldVisibilityManager implementation: no field configurations here, so no field is hidden.
package com.atlassian.jira.web;

import com.atlassian.jira.issue.Issue;

public class StubFieldVisibilityManager implements FieldVisibilityManager {

    public StubFieldVisibilityManager() {
    }

    @Override
    public boolean isFieldHidden(String fieldId, Issue issue) {
        return false;
    }
}
