/*
 * Caches, for each thread, the repositories each user may access, keyed by user key.
 * getAccessedRepositoriesForUser checks the calling thread's map, and on a miss asks
 * GitPluginPermissionManager and stores its answer. reset and destroy remove only the calling
 * thread's map.
 */
package com.galdatix.jira.git;

import com.atlassian.jira.user.ApplicationUser;
import com.galdatix.jira.git.gitmanager.SingleGitManager;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.DisposableBean;

public class ThreadLocalPermissionManagerImpl implements ThreadLocalPermissionManager, DisposableBean {
    private static Logger _log = Logger.getLogger(ThreadLocalPermissionManagerImpl.class);
    
    /**
     * Each thread gets its own map, created lazily by the no-argument
     * getAccessedRepositoriesForUser; entries stay until reset runs on that same thread.
     */
    private final ThreadLocal<Map<String, Collection<SingleGitManager>>> ACCESSED_REPOSITORIES_FOR_USER_TO_CLOSE = new ThreadLocal<Map<String, Collection<SingleGitManager>>>();
    private GitPluginPermissionManager permissionManager;

    public ThreadLocalPermissionManagerImpl(GitPluginPermissionManager permissionManager) {
        this.permissionManager = permissionManager;
    }


    public Collection<SingleGitManager> getAccessedRepositoriesForUser(ApplicationUser user) {

        String userKey = user.getKey();
        Collection<SingleGitManager> cachedRes = getCachedAccessedRepositoriesForUser(userKey);
        // A hit returns the collection stored earlier on this thread for this user, so permission
        // changes made later are not seen until reset.
        if (cachedRes != null) return cachedRes;

        // A null answer from the permission manager is stored, yet it reads back as a miss, so it
        // is requested again on every call.
        cachedRes = permissionManager.getAccessedRepositoriesForUser(user);
        cacheAccessedRepositoriesForUser(userKey, cachedRes);

        return cachedRes;
    }

    private Map<String, Collection<SingleGitManager>> getAccessedRepositoriesForUser() {

        Map<String, Collection<SingleGitManager>> res = ACCESSED_REPOSITORIES_FOR_USER_TO_CLOSE.get();

        if (res == null) {
            // The map is wrapped as synchronized, although only its own thread reaches it through
            // the ThreadLocal.
            res = Collections.synchronizedMap(new HashMap<String, Collection<SingleGitManager>>());
            ACCESSED_REPOSITORIES_FOR_USER_TO_CLOSE.set(res);
        }

        return res;
    }

    private void cacheAccessedRepositoriesForUser(String userKey, Collection<SingleGitManager> gitManagers) {

        Map<String, Collection<SingleGitManager>> managers = getAccessedRepositoriesForUser();
        // put returns the previous value; a non-null one means a result was already stored for
        // this user on this thread, which is logged as a warning and then replaced.
        Collection<SingleGitManager> duplicateManagers = managers.put(userKey, gitManagers);
        if (null != duplicateManagers)
            _log.warn("Unexpected GitManager substitution. userid: " + userKey);
    }

    private Collection<SingleGitManager> getCachedAccessedRepositoriesForUser(String userKey) {

        Map<String, Collection<SingleGitManager>> managers = getAccessedRepositoriesForUser();
        return managers.get(userKey);
    }

    public void reset() {

        // ThreadLocal.remove clears the value for the current thread only.
        ACCESSED_REPOSITORIES_FOR_USER_TO_CLOSE.remove();
    }

    public void destroy() throws Exception {
        reset();
    }
}
