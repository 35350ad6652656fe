/*
 * Wraps the permission manager: project permission keys are gathered into a set and cached, while
 * the hasPermission overloads pass numeric permission ids straight through. The cache is filled
 * lazily with double-checked locking on a static lock.
 */
package com.galdatix.jira.git.compatibility;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.permission.ProjectPermission;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

public class CompatibilityPermissionManager {

    final private static Logger log = Logger.getLogger(CompatibilityPermissionManager.class);

    /**
     * Static, so every instance shares this lock even though each holds its own cache.
     */
    final private static Object SYNC = new Object();

    private final PermissionManager permissionManager;

    /**
     * Volatile, so a set assigned under the lock is seen by threads that read it outside the lock.
     */
    private volatile Set<String> cached;


    public CompatibilityPermissionManager(PermissionManager permissionManager)
    {
        this.permissionManager = permissionManager;
    }


    /**
     * Returns the keys of all project permissions, loaded once and cached while non-empty
     * @return project permission keys
     */
    public Set<String> getProjectPermissions()
    {
        // An empty set counts as not loaded, so while the manager returns no permissions, each
        // call takes the lock and queries again.
        if (null == cached || cached.isEmpty())
        {
            synchronized (SYNC)
            {
                // Checked again under the lock so that threads which waited do not reload a set
                // another thread has just stored.
                if (null == cached || cached.isEmpty())
                {
                    cached = getAllProjectPermissions();
                }
            }
        }
        return cached;
    }

    private Set<String> getAllProjectPermissions() {
        Collection<ProjectPermission> types = permissionManager.getAllProjectPermissions();
        Set<String> keys = new HashSet<>();
        for(ProjectPermission type: types){
            keys.add(type.getKey());
        }
        return keys;
    }


    public boolean hasPermission(
            int permissionId, Issue issue, ApplicationUser user) {
        return permissionManager.hasPermission(permissionId, issue, user);
    }


    public boolean hasPermission(
            int permissionId, ApplicationUser user) {
        return permissionManager.hasPermission(permissionId, user);
    }


    public boolean hasPermission(
            int permissionId, Project project, ApplicationUser user) {
        // A null project returns false without calling the manager.
        return project != null && permissionManager.hasPermission(permissionId, project, user);
    }


}
