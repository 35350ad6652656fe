// Stand-in for Jira's GlobalPermissionManager: who holds a global permission.
package com.atlassian.jira.security;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.permission.GlobalPermissionKey;

import java.util.Collection;

public interface GlobalPermissionManager {
    Collection<Group> getGroupsWithPermission(GlobalPermissionKey permissionKey);
}
