// Stand-in for Jira's PermissionManager: checks global and project permissions by id
// (0 administer, 10 browse projects, 17 assignable user, 23 administer projects, 29 view development tools).
package com.atlassian.jira.security;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.permission.ProjectPermission;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;

public interface PermissionManager {
    Collection<ProjectPermission> getAllProjectPermissions();

    boolean hasPermission(int permissionId, ApplicationUser user);

    boolean hasPermission(int permissionId, Issue issue, ApplicationUser user);

    boolean hasPermission(int permissionId, Project project, ApplicationUser user);
}
