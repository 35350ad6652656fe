/*
 * Shows the view git repositories entry only to users that
 * GitPluginPermissionManager.hasAdminAccess accepts.
 */
package com.galdatix.jira.git.gitviewer.menu;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;
import com.galdatix.jira.git.GitPluginPermissionManager;
import com.galdatix.jira.git.ThreadLocalPermissionManager;

import java.util.Map;

public class DisplayViewGitRepositoriesCondition implements Condition {
    private final GitPluginPermissionManager permissionManager;

    public DisplayViewGitRepositoriesCondition(final GitPluginPermissionManager permissionManager,
                                               final ThreadLocalPermissionManager threadPermissionManager) {
        this.permissionManager = permissionManager;
    }

    @Override
    public void init(Map<String, String> params) throws PluginParseException {}

    @Override
    public boolean shouldDisplay(Map<String, Object> context) {

        ApplicationUser userWrapper = (ApplicationUser) context.get("user");


        // The user comes straight from the render context and may be absent; how that case is
        // judged is left to hasAdminAccess.
        return permissionManager.hasAdminAccess(userWrapper);
    }
}
