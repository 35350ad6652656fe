// Stand-in for Jira's groups: group names and their members' user keys, in memory.
package com.atlassian.jira.security.groups;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Groups and memberships live only in this map, keyed by lower-cased group name, unlike Jira,
 * which reads them from its user directories.
 */
public class StubGroupManager implements GroupManager {
    public static final String ADMINISTRATORS = "jira-administrators";

    private final UserManager userManager;
    private final Map<String, Set<String>> members = new LinkedHashMap<>();

    public StubGroupManager(UserManager userManager) {
        this.userManager = userManager;
    }

    public synchronized Group addGroup(String groupName) {
        members.computeIfAbsent(groupName.toLowerCase(), k -> new LinkedHashSet<>());
        return new StubGroup(groupName);
    }

    public synchronized void addUserToGroup(String username, String groupName) {
        ApplicationUser user = userManager.getUserByName(username);
        if (user == null) {
            throw new IllegalArgumentException("No user " + username);
        }
        members.computeIfAbsent(groupName.toLowerCase(), k -> new LinkedHashSet<>()).add(user.getKey());
    }

    public synchronized boolean isUserInGroup(ApplicationUser user, String groupName) {
        Set<String> keys = members.get(groupName.toLowerCase());
        return user != null && keys != null && keys.contains(user.getKey());
    }

    public synchronized Collection<ApplicationUser> getUsersInGroup(Group group) {
        Collection<ApplicationUser> result = new ArrayList<>();
        Set<String> keys = group == null ? null : members.get(group.getName().toLowerCase());
        if (keys != null) {
            for (String key : keys) {
                ApplicationUser user = userManager.getUserByKey(key);
                if (user != null) {
                    result.add(user);
                }
            }
        }
        return result;
    }
}
