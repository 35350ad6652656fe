/*
 * Tracks which users watch which repository as DAO entries keyed by repository id and user key,
 * and answers membership, count and watcher-list queries over them. The watch and watched-by-me
 * calls take the current user from the plugin permission manager.
 */
package com.galdatix.jira.git.notifications;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserUtils;
import com.galdatix.jira.git.GitPluginPermissionManager;
import com.galdatix.jira.git.ao.dao.RepositoryWatcherDao;
import com.galdatix.jira.git.ao.model.RepoWatcherEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class RepositoryWatchManager {

    private final GitPluginPermissionManager gitPluginPermissionManager;
    private final RepositoryWatcherDao repoWatcherDao;

    public RepositoryWatchManager(GitPluginPermissionManager gitPluginPermissionManager, RepositoryWatcherDao repoWatcherDao) {
        this.gitPluginPermissionManager = gitPluginPermissionManager;
        this.repoWatcherDao = repoWatcherDao;
    }

    public boolean isRepoWatchedByMe(Integer repoId) {
        return isRepoWatchedByUser(repoId, gitPluginPermissionManager.getCurrentUser());
    }

    public boolean isRepoWatchedByUser(Integer repoId, ApplicationUser user){
        return repoWatcherDao.getByRepositoryIdAndUserId(repoId, user.getKey()) != null;
    }

    public int getWatcherCount(Integer repoId) {
        // Counts stored entries, which can still include users who no longer exist until
        // getWatchers has removed them.
        RepoWatcherEntry[] watchers = repoWatcherDao.getByRepositoryId(repoId);
        return watchers.length;
    }

    public Collection<ApplicationUser> getWatchers(Integer repoId){
        RepoWatcherEntry[] watchers = repoWatcherDao.getByRepositoryId(repoId);
        List<ApplicationUser> result = new ArrayList<ApplicationUser>(watchers.length);

        // Each stored key is resolved through the Jira user manager. Entries whose user no longer
        // resolves are deleted while reading, so a call both lists watchers and cleans up.
        for (RepoWatcherEntry watcher : watchers) {
            ApplicationUser user = UserUtils.getUserManager().getUserByKey(watcher.getUserId());
            if (user != null) {
                result.add(user);
            } else {
                repoWatcherDao.delete(watcher);
            }
        }

        return result;
    }

    public void watchRepo(Integer repoId, boolean watch) {
        ApplicationUser currentUser = gitPluginPermissionManager.getCurrentUser();

        RepoWatcherEntry watcher = repoWatcherDao.getByRepositoryIdAndUserId(repoId, currentUser.getKey());

        // An entry is created only when absent and deleted only when present, so repeating a call
        // with the same flag changes nothing and at most one entry exists per user and repository.
        if (watch && watcher == null) {
            repoWatcherDao.create(repoId, currentUser.getKey());
        }

        if (!watch && watcher != null) {
            repoWatcherDao.delete(watcher);
        }
    }

}
