// Stand-in for Jira's ProjectPermissions: the ids of the project permissions the add-on checks.
package com.atlassian.jira.permission;

public final class ProjectPermissions {
    /**
     * This is an int here, whereas Jira's ADMINISTER_PROJECTS is a ProjectPermissionKey.
     */
    public static final int ADMINISTER_PROJECTS = 23;

    private ProjectPermissions() {
    }
}
