// Stand-in for Jira's UserFilter: limits a user search to roles or groups.
package com.atlassian.jira.user;

import java.util.Set;

public class UserFilter {
    private final boolean enabled;
    private final Set<Long> roleIds;
    private final Set<String> groups;

    public UserFilter(boolean enabled, Set<Long> roleIds, Set<String> groups) {
        this.enabled = enabled;
        this.roleIds = roleIds;
        this.groups = groups;
    }
}
