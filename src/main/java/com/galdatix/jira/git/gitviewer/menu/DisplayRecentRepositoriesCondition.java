/*
 * Shows the recent repositories menu section only when the user's permission-checked history holds
 * at least two repositories that pass GitViewerFilter.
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

public class DisplayRecentRepositoriesCondition implements Condition {
    private final UserRepoHistoryManager userRepoHistoryManager;

    public DisplayRecentRepositoriesCondition(UserRepoHistoryManager userRepoHistoryManager) {
        this.userRepoHistoryManager = userRepoHistoryManager;
    }

    @Override
    public void init(Map<String, String> params) throws PluginParseException {}

    @Override
    public boolean shouldDisplay(Map<String, Object> context) {
        ApplicationUser user = (ApplicationUser) context.get("user");
        Collection<SingleGitManager> history = Collections2.filter(userRepoHistoryManager.getRepoHistoryWithPermissionChecks(user),
                GitViewerFilter.INSTANCE);

        // Two is the minimum because RecentRepositoriesLinkFactory drops the first entry as the
        // current repository. With one entry the section would be empty, and with three it lists
        // two.
        return history.size() >= 2;
    }
}
