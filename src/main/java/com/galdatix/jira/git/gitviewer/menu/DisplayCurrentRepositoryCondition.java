/*
 * Shows the current repository menu entry exactly when CurrentRepositoryLinkFactory would produce
 * a link: the user's permission-checked history holds at least one repository that passes
 * GitViewerFilter.
 */
package com.galdatix.jira.git.gitviewer.menu;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;
import com.google.common.collect.Collections2;
import com.galdatix.jira.git.gitmanager.SingleGitManager;
import com.galdatix.jira.git.gitviewer.GitViewerFilter;

import java.util.Collection;
import java.util.Map;

public class DisplayCurrentRepositoryCondition implements Condition {
    private final UserRepoHistoryManager userRepoHistoryManager;

    public DisplayCurrentRepositoryCondition(UserRepoHistoryManager userRepoHistoryManager) {
        this.userRepoHistoryManager = userRepoHistoryManager;
    }

    @Override
    public void init(Map<String, String> params) throws PluginParseException {}

    @Override
    public boolean shouldDisplay(Map<String, Object> context) {
        ApplicationUser user = (ApplicationUser) context.get("user");
        Collection<SingleGitManager> managers = Collections2.filter(userRepoHistoryManager.getRepoHistoryWithPermissionChecks(user),
                GitViewerFilter.INSTANCE);

        // The filtered view is lazy, so isEmpty stops at the first repository that passes the
        // filter.
        return !managers.isEmpty();
    }
}
