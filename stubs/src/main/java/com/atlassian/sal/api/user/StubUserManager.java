// Stand-in for com.atlassian.sal.api.user.UserManager: answers from Jira's authentication context, user store and global permissions.
package com.atlassian.sal.api.user;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;

public class StubUserManager implements UserManager {
    private final JiraAuthenticationContext authenticationContext;
    private final com.atlassian.jira.user.util.StubUserManager userStore;
    private final GlobalPermissionManager globalPermissionManager;
    private final GroupManager groupManager;

    public StubUserManager(JiraAuthenticationContext authenticationContext,
                           com.atlassian.jira.user.util.StubUserManager userStore,
                           GlobalPermissionManager globalPermissionManager,
                           GroupManager groupManager) {
        this.authenticationContext = authenticationContext;
        this.userStore = userStore;
        this.globalPermissionManager = globalPermissionManager;
        this.groupManager = groupManager;
    }

    @Override
    public String getRemoteUsername() {
        ApplicationUser user = authenticationContext.getLoggedInUser();
        return user == null ? null : user.getName();
    }

    @Override
    public boolean authenticate(String username, String password) {
        if (username == null || password == null) {
            return false;
        }
        return userStore.authenticate(username, password) != null;
    }

    @Override
    public boolean isAdmin(String username) {
        return isSystemAdmin(username) || hasGlobalPermission(GlobalPermissionKey.ADMINISTER, username);
    }

    @Override
    public boolean isSystemAdmin(String username) {
        return hasGlobalPermission(GlobalPermissionKey.SYSTEM_ADMIN, username);
    }

    private boolean hasGlobalPermission(GlobalPermissionKey permission, String username) {
        if (username == null) {
            return false;
        }
        Collection<Group> groups = globalPermissionManager.getGroupsWithPermission(permission);
        if (groups == null) {
            return false;
        }
        for (Group group : groups) {
            Collection<ApplicationUser> members = groupManager.getUsersInGroup(group);
            if (members == null) {
                continue;
            }
            for (ApplicationUser member : members) {
                if (member != null && username.equals(member.getName())) {
                    return true;
                }
            }
        }
        return false;
    }
}
