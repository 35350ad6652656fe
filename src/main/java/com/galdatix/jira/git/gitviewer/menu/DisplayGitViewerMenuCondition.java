/*
 * Shows the git viewer menu when any repository the user can access has the git viewer enabled.
 * Otherwise it falls back to whether the user has plugin admin access.
 */
package com.galdatix.jira.git.gitviewer.menu;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;
import com.galdatix.jira.git.GitPluginPermissionManager;
import com.galdatix.jira.git.ThreadLocalPermissionManager;
import com.galdatix.jira.git.gitmanager.SingleGitManager;

import java.util.Collection;
import java.util.Map;

public class DisplayGitViewerMenuCondition implements Condition {
    private final GitPluginPermissionManager permissionManager;
    private final ThreadLocalPermissionManager threadPermissionManager;

    public DisplayGitViewerMenuCondition(GitPluginPermissionManager permissionManager,
                                         ThreadLocalPermissionManager threadPermissionManager) {
        this.permissionManager = permissionManager;
        this.threadPermissionManager = threadPermissionManager;
    }

    @Override
    public void init(Map<String, String> params) throws PluginParseException {}

    @Override
    public boolean shouldDisplay(Map<String, Object> context) {
        ApplicationUser user = (ApplicationUser) context.get("user");
        Collection<SingleGitManager> repositories = threadPermissionManager.getAccessedRepositoriesForUser(user);

        // Returns at the first enabled repository, so the admin check runs only when no accessible
        // repository has the viewer enabled. An admin with no such repository still sees the menu.
        for (SingleGitManager repository : repositories) {
            if (repository.isGitViewerEnabled()) {
                return true;
            }
        }

        return permissionManager.hasAdminAccess(user);
    }
}
