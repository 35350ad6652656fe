/*
 * Keeps personal access tokens through UserPatDao, in rows keyed by Jira user id and repository
 * id. Reads and writes pass straight through to the DAO. cleanup first removes rows for
 * repositories the repository manager no longer returns, then rows for users the user manager can
 * no longer find. Each pass catches and logs its own failures, so an error in the first pass does
 * not stop the second.
 */
package com.galdatix.jira.git.gitviewer.management;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserPropertyManager;
import com.atlassian.jira.user.util.UserManager;
import com.galdatix.jira.git.GitPluginPermissionManager;
import com.galdatix.jira.git.ao.dao.UserPatDao;
import com.galdatix.jira.git.ao.model.UserPatEntry;
import com.galdatix.jira.git.gitmanager.MultipleGitRepositoryManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class UserPatsManagerImpl implements UserPatsManager {
    private static Logger log = Logger.getLogger(UserPatsManagerImpl.class);

    private static final String PROPERTY_KEY = "GitPluginUserPat";

    private final UserPropertyManager userPropertyManager;
    private final MultipleGitRepositoryManager multipleGitRepositoryManager;
    private final UserManager userManager;
    private final UserPatDao userPatDao;
    private final GitPluginPermissionManager permissionManager;

    public UserPatsManagerImpl(UserPropertyManager userPropertyManager, MultipleGitRepositoryManager multipleGitRepositoryManager, UserManager userManager, UserPatDao userPatDao, GitPluginPermissionManager permissionManager) {
        this.userPropertyManager = userPropertyManager;
        this.multipleGitRepositoryManager = multipleGitRepositoryManager;
        this.userManager = userManager;
        this.userPatDao = userPatDao;
        this.permissionManager = permissionManager;
    }

    @Override
    public Map<Integer, String> getPats(final ApplicationUser user) {
        List<UserPatEntry> userPats = userPatDao.getPats(user.getId());
        Map<Integer, String> res = new HashMap<Integer, String>();
        for (UserPatEntry userPat: userPats) {
            res.put(userPat.getRepoId(), userPat.getPat());
        }
        return res;
    }

    @Override
    public String getPat(final Integer repoId, final ApplicationUser user) {
        UserPatEntry userPat = userPatDao.getPat(user.getId(), repoId);
        return (userPat == null)? null: userPat.getPat();
    }

    @Override
    public boolean hasPat(final Integer repoId, final ApplicationUser user) {
        String pat = getPat(repoId, user);
        return !StringUtils.isEmpty(pat);
    }

    @Override
    public void setPat(final Integer repoId, final String pat, final ApplicationUser user) {
        userPatDao.setPat(user.getId(), repoId, pat);
    }

    @Override
    public void cleanup() {
        cleanupRepositories();
        cleanupUsers();
    }

    private void cleanupUsers()
    {
        try {
            log.debug("cleanup users job has started");
            // count tallies the users whose rows were removed and is used only in the closing
            // debug message.
            int count = 0;
            final Set<Long> userIds = userPatDao.getUserIdsDistinct();
            for (Long userId: userIds) {
                // getUserById returns an Optional, and an empty one means the user no longer
                // exists, so all of that user's rows are removed.
                if (!userManager.getUserById(userId).isPresent()) {
                    log.debug("  clearing users' PATs for userId=" + userId);
                    userPatDao.removeByUserId(userId);
                    count++;
                }
            }
            log.debug("cleanup users job is finished. Number of repositories processed: " + count);
        } catch (Throwable ex) {
            log.error("Cleanup users fell. ", ex);
        }
    }

    private void cleanupRepositories()
    {
        try {
            log.debug("cleanup repositories job has started");
            int count = 0;
            final Set<Integer> repoIds = userPatDao.getRepositoryIdsDistinct();
            for (Integer repoId: repoIds) {
                // A null manager for the id means the repository is gone, so every user's token
                // for it is removed.
                if (null == multipleGitRepositoryManager.getGitManager(repoId)) {
                    log.debug("  clearing users' PATs for repoId=" + repoId);
                    userPatDao.removeByRepoId(repoId);
                    count++;
                }
            }
            log.debug("cleanup repositories job is finished. Number of repositories processed: " + count);
        } catch (Throwable ex) {
            log.error("Cleanup repositories fell. ", ex);
        }
    }
}
