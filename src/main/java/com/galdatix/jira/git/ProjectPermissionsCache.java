/*
 * Caches the keys of all project permissions known to Jira's PermissionManager as a set of
 * strings, loaded lazily on the first request.
 */
package com.galdatix.jira.git;

import com.atlassian.jira.permission.ProjectPermission;
import com.atlassian.jira.security.PermissionManager;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

public class ProjectPermissionsCache {
    private static final Logger log = Logger.getLogger(ProjectPermissionsCache.class);
    /**
     * The lock object is static, so every instance shares it while loading.
     */
    private static final Object SYNC = new Object();
    private final PermissionManager permissionManager;
    private volatile Set<String> cached;

    public ProjectPermissionsCache(PermissionManager permissionManager) {
        this.permissionManager = permissionManager;
    }

    public Set<String> getProjectPermissions() {
        // Double-checked loading: the volatile field is read without the lock, then checked again
        // under SYNC so concurrent first callers load only once. A null or empty set counts as not
        // loaded, so an empty result is fetched again on the next call.
        if (null == cached || cached.isEmpty()) {
            synchronized (SYNC) {
                if (null == cached || cached.isEmpty()) {
                    cached = getAllProjectPermissions();
                }
            }
        }
        return cached;
    }

    private Set<String> getAllProjectPermissions() {
        Collection<ProjectPermission> types = permissionManager.getAllProjectPermissions();
        Set<String> keys = new HashSet<String>();
        for (ProjectPermission type : types) {
            keys.add(type.getKey());
        }
        return keys;
    }
}
