// Stand-in for Jira's permission schemes: project permissions granted to users or groups per project,
// global permissions from the global permission stand-in (administrators: group "jira-administrators").
package com.atlassian.jira.security;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.permission.ProjectPermission;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.StubProjectManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.groups.StubGroupManager;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class StubPermissionManager implements PermissionManager {
    public static final int ADMINISTER = 0;
    public static final int BROWSE = 10;
    public static final int CREATE_ISSUES = 11;
    public static final int EDIT_ISSUES = 12;
    public static final int ADD_COMMENTS = 15;
    public static final int ASSIGNABLE_USER = 17;
    public static final int WORK_ON_ISSUES = 20;
    public static final int PROJECT_ADMIN = 23;
    public static final int VIEW_DEV_TOOLS = 29;
    public static final int SYSTEM_ADMIN = 44;
    public static final int TRANSITION_ISSUES = 46;

    private static final List<ProjectPermission> PROJECT_PERMISSIONS = Arrays.asList(
            new ProjectPermission("BROWSE_PROJECTS"),
            new ProjectPermission("CREATE_ISSUES"),
            new ProjectPermission("EDIT_ISSUES"),
            new ProjectPermission("ADD_COMMENTS"),
            new ProjectPermission("ASSIGNABLE_USER"),
            new ProjectPermission("WORK_ON_ISSUES"),
            new ProjectPermission("ADMINISTER_PROJECTS"),
            new ProjectPermission("VIEW_DEV_TOOLS"),
            new ProjectPermission("TRANSITION_ISSUES"));

    private final StubGlobalPermissionManager globalPermissionManager;
    private final StubGroupManager groupManager;
    private final StubProjectManager projectManager;
    /** Grants as "projectId|permissionId|user:key" or "projectId|permissionId|group:name"; projectId "*" is every project. */
    private final Set<String> grants = new HashSet<>();

    public StubPermissionManager(GlobalPermissionManager globalPermissionManager, GroupManager groupManager,
            ProjectManager projectManager) {
        this.globalPermissionManager = (StubGlobalPermissionManager) globalPermissionManager;
        this.groupManager = (StubGroupManager) groupManager;
        this.projectManager = (StubProjectManager) projectManager;
    }

    /** Grants a project permission to a user; a null projectKey grants it in every project. */
    public synchronized void grantUser(String projectKey, int permissionId, String username) {
        ApplicationUser user = com.atlassian.jira.user.util.StubUserManager.getInstance().getUserByName(username);
        if (user == null) {
            throw new IllegalArgumentException("No user " + username);
        }
        grants.add(scope(projectKey) + "|" + permissionId + "|user:" + user.getKey());
    }

    /** Grants a project permission to a group; a null projectKey grants it in every project. */
    public synchronized void grantGroup(String projectKey, int permissionId, String groupName) {
        groupManager.addGroup(groupName);
        grants.add(scope(projectKey) + "|" + permissionId + "|group:" + groupName.toLowerCase());
    }

    private String scope(String projectKey) {
        if (projectKey == null) {
            return "*";
        }
        Project project = projectManager.getProjectObjByKey(projectKey);
        if (project == null) {
            throw new IllegalArgumentException("No project " + projectKey);
        }
        return String.valueOf(project.getId());
    }

    public Collection<ProjectPermission> getAllProjectPermissions() {
        // A fixed list of nine permissions is returned here, unlike Jira, which lists every
        // project permission it defines, such as deleting issues.
        return PROJECT_PERMISSIONS;
    }

    public boolean hasPermission(int permissionId, ApplicationUser user) {
        if (user == null) {
            return false;
        }
        if (permissionId == ADMINISTER) {
            return globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER.getKey(), user)
                    || globalPermissionManager.hasPermission(GlobalPermissionKey.SYSTEM_ADMIN.getKey(), user);
        }
        if (permissionId == SYSTEM_ADMIN) {
            return globalPermissionManager.hasPermission(GlobalPermissionKey.SYSTEM_ADMIN.getKey(), user);
        }
        return globalPermissionManager.hasPermission(String.valueOf(permissionId), user);
    }

    public boolean hasPermission(int permissionId, Issue issue, ApplicationUser user) {
        // The issue's project alone decides here, unlike Jira, where issue security levels can
        // also hide an issue.
        return issue != null && hasPermission(permissionId, issue.getProjectObject(), user);
    }

    public synchronized boolean hasPermission(int permissionId, Project project, ApplicationUser user) {
        // A null (anonymous) user is always refused here, unlike Jira, which honours grants to
        // anyone. Only user and group grants are checked here. Jira permission schemes can also
        // grant to project roles, the reporter or the assignee.
        if (project == null || user == null) {
            return false;
        }
        for (String grant : grants) {
            String[] parts = grant.split("\\|", 3);
            if (!(parts[0].equals("*") || parts[0].equals(String.valueOf(project.getId())))
                    || !parts[1].equals(String.valueOf(permissionId))) {
                continue;
            }
            if (parts[2].equals("user:" + user.getKey())
                    || (parts[2].startsWith("group:") && groupManager.isUserInGroup(user, parts[2].substring(6)))) {
                return true;
            }
        }
        return false;
    }
}
