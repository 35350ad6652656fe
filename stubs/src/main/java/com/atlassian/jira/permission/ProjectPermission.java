// Stand-in for Jira's ProjectPermission: a project permission, known by its key.
package com.atlassian.jira.permission;

public class ProjectPermission {
    private final String key;

    public ProjectPermission(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
