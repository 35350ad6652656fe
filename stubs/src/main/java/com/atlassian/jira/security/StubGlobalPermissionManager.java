// Stand-in for Jira's global permissions: permission key to groups, in memory.
// ADMINISTER and SYSTEM_ADMIN start granted to "jira-administrators".
package com.atlassian.jira.security;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.groups.StubGroup;
import com.atlassian.jira.security.groups.StubGroupManager;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Grants live only in this object's memory and start again from the two administrator grants each
 * time one is built, unlike Jira, which keeps global permission grants in its database.
 */
public class StubGlobalPermissionManager implements GlobalPermissionManager {
    private final StubGroupManager groupManager;
    private final Map<String, Set<String>> grants = new HashMap<>();

    public StubGlobalPermissionManager(GroupManager groupManager) {
        this.groupManager = (StubGroupManager) groupManager;
        grant(GlobalPermissionKey.SYSTEM_ADMIN.getKey(), StubGroupManager.ADMINISTRATORS);
        grant(GlobalPermissionKey.ADMINISTER.getKey(), StubGroupManager.ADMINISTRATORS);
    }

    /** Grants a global permission (e.g. "ADMINISTER", "SYSTEM_ADMIN") to a group. */
    public synchronized void grant(String permissionKey, String groupName) {
        groupManager.addGroup(groupName);
        grants.computeIfAbsent(permissionKey, k -> new LinkedHashSet<>()).add(groupName);
    }

    public synchronized Collection<Group> getGroupsWithPermission(GlobalPermissionKey permissionKey) {
        Collection<Group> result = new ArrayList<>();
        for (String name : grants.getOrDefault(permissionKey.getKey(), new LinkedHashSet<>())) {
            result.add(new StubGroup(name));
        }
        return result;
    }

    public synchronized boolean hasPermission(String permissionKey, ApplicationUser user) {
        for (String name : grants.getOrDefault(permissionKey, new LinkedHashSet<>())) {
            if (groupManager.isUserInGroup(user, name)) {
                return true;
            }
        }
        return false;
    }
}
