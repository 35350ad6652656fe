package com.galdatix.jira.git.gitviewer.menu;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserHistoryItem;
import com.galdatix.jira.git.gitmanager.SingleGitManager;

import java.util.List;

/**
 * This manager manages the repo history that is provided by JIRA and shown in Gitviewer.
 * This manager also provides context/permission specific methods to get user history.
 * 
 */
public interface UserRepoHistoryManager {
    
    /**
     * Adds the entry to JIRA's user history for this user/repo.
     * @param repoId
     * @param user
     */
    void addRepoToHistory(ApplicationUser user, int repoId);
    
    /**
     * Returns whether user has recently viewed repos (with permission checks).
     * @param user
     * @return
     */
    boolean hasRepoHistory(int permission, ApplicationUser user);
    
    /**
     * Gets the current (most recent) Repository that the user has viewed (as seen from the history)
     * @param user
     * @return
     */
    SingleGitManager getCurrentRepo(ApplicationUser user);
    
    /**
     * Gets the most recently viewed repos (that may or may not still be valid).
     * @param user
     * @return
     */
    List<UserHistoryItem> getRepoHistoryWithoutPermissionChecks(ApplicationUser user);
    
    /**
     * Gets a list of the most recently viewed repos - with user specific permission checks - for project.
     * @param user
     * @param project
     * @return
     */
    List<SingleGitManager> getRepoHistoryForProject(ApplicationUser user, Project project);
    
    /**
     * Gets a list of the most recently viewed repos - with user specific permission checks.
     * @param user
     * @return
     */
    List<SingleGitManager> getRepoHistoryWithPermissionChecks(ApplicationUser user);
}
