/*
 * Records and reads a user's recently viewed Git repositories through Jira's UserHistoryManager,
 * storing each repository id as the entity id under one private item type. Every reader walks the
 * history in the order the history manager returns it, parses each id and resolves it through
 * MultipleGitRepositoryManager. It keeps only entries that resolve to a repository in the user's
 * accessible set. hasRepoHistory and getCurrentRepo take that set from GitPluginPermissionManager,
 * while the list methods take it from ThreadLocalPermissionManager. The project variant further
 * narrows the permission-checked list to repositories mapped to the project.
 */
package com.galdatix.jira.git.gitviewer.menu;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserHistoryItem;
import com.atlassian.jira.user.UserHistoryManager;
import com.galdatix.jira.git.GitPluginPermissionManager;
import com.galdatix.jira.git.ThreadLocalPermissionManager;
import com.galdatix.jira.git.gitmanager.MultipleGitRepositoryManager;
import com.galdatix.jira.git.gitmanager.SingleGitManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class UserRepoHistoryManagerImpl implements UserRepoHistoryManager {

    /**
     * The key that separates these entries from other history types; entries stored under a
     * different key would not be read back.
     */
    private static final UserHistoryItem.Type REPO_ITEM_TYPE = new UserHistoryItem.Type("gp-gv-repo");
    
    private final UserHistoryManager userHistoryManager;
    private final MultipleGitRepositoryManager multipleGitRepositoryManager;
    private final GitPluginPermissionManager permissionManager;
    private final ThreadLocalPermissionManager threadPermissionManager;
    
    

    public UserRepoHistoryManagerImpl(UserHistoryManager userHistoryManager,
            MultipleGitRepositoryManager multipleGitRepositoryManager,
                                      GitPluginPermissionManager permissionManager,
                                      ThreadLocalPermissionManager threadPermissionManager) {
        this.userHistoryManager = userHistoryManager;
        this.multipleGitRepositoryManager = multipleGitRepositoryManager;
        this.permissionManager = permissionManager;
        this.threadPermissionManager = threadPermissionManager;
    }

    @Override
    public void addRepoToHistory(ApplicationUser user, int repoId) {
        // Stored as a decimal string; every reader parses it with Integer.valueOf, so a
        // non-numeric entry would throw NumberFormatException there.
        userHistoryManager.addItemToHistory(REPO_ITEM_TYPE, user, Integer.toString(repoId));
    }

    @Override
    public boolean hasRepoHistory(int permission, ApplicationUser user) {
        // Stops at the first entry that resolves to an accessible repository; a null or empty
        // history, or one with no such entry, yields false.
        List<UserHistoryItem> history = userHistoryManager.getHistory(REPO_ITEM_TYPE, user);
        
        if (history != null) {
            Collection<SingleGitManager> repositories = permissionManager.getAccessedRepositoriesForUser(user);
            
            for (UserHistoryItem i : history) {
                Integer id = Integer.valueOf(i.getEntityId());
                // Entries whose id no longer resolves come back null and are skipped rather than
                // failing the check.
                SingleGitManager g = (SingleGitManager) multipleGitRepositoryManager.getGitManager(id);
                if (g != null && repositories.contains(g)) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public SingleGitManager getCurrentRepo(ApplicationUser user) {
        // Same walk as hasRepoHistory, but returns the matching repository itself; the first
        // accessible entry in history order counts as current, and null means none qualifies.
        List<UserHistoryItem> history = userHistoryManager.getHistory(REPO_ITEM_TYPE, user);
        
        if (history != null) {
            Collection<SingleGitManager> repositories = permissionManager.getAccessedRepositoriesForUser(user);
            
            for (UserHistoryItem i : history) {
                Integer id = Integer.valueOf(i.getEntityId());
                SingleGitManager g = (SingleGitManager) multipleGitRepositoryManager.getGitManager(id);
                if (g != null && repositories.contains(g)) {
                    return g;
                }
            }
        }

        return null;
    }

    @Override
    public List<UserHistoryItem> getRepoHistoryWithoutPermissionChecks(ApplicationUser user) {
        // Raw entries, which may name repositories that no longer resolve or that the user cannot
        // access; the result may be null, which the other methods guard against.
        return userHistoryManager.getHistory(REPO_ITEM_TYPE, user);
    }
    
    @Override
    public List<SingleGitManager> getRepoHistoryWithPermissionChecks(ApplicationUser user) {
        List<UserHistoryItem> history = getRepoHistoryWithoutPermissionChecks(user);
        List<SingleGitManager> returnList = new ArrayList<>();
        
        if (history != null) {

            // Access here comes from the thread-local permission manager, unlike hasRepoHistory
            // and getCurrentRepo.
            Collection<SingleGitManager> repositories = threadPermissionManager.getAccessedRepositoriesForUser(user);
            
            for (UserHistoryItem i : history) {
                // Example: history ids "7" then "3", where 7 resolves but is not accessible and 3
                // is accessible, gives a list holding only repository 3.
                Integer id = Integer.valueOf(i.getEntityId());
                SingleGitManager g = (SingleGitManager) multipleGitRepositoryManager.getGitManager(id);
                if (g != null && repositories.contains(g)) {
                    returnList.add(g);
                }
            }
        }

        // Never null; empty when there is no history or nothing qualifies.
        return returnList;
    }

    @Override
    public List<SingleGitManager> getRepoHistoryForProject(ApplicationUser user, Project project) {
        List<SingleGitManager> history = getRepoHistoryWithPermissionChecks(user);
        // Project must be non-null, as its id is read immediately.
        Collection<SingleGitManager> mappingToProject = multipleGitRepositoryManager.getMappingRepositoriesForProject(project.getId(), true);
        List<SingleGitManager> returnList = new ArrayList<>();

        // Filtering walks the history list, so the result keeps recency order rather than the
        // mapping's order.
        for (SingleGitManager g : history) {
            if (mappingToProject.contains(g)) {
                returnList.add(g);
            }
        }
        
        return returnList;
    }

}
