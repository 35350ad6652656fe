/*
 * Lists up to MAX_ITEMS repositories from the user's permission-checked history that pass
 * GitViewerFilter. It leaves out the first entry, which CurrentRepositoryLinkFactory shows.
 */
package com.galdatix.jira.git.gitviewer.menu;

import com.atlassian.jira.user.ApplicationUser;
import com.google.common.collect.Collections2;
import com.galdatix.jira.git.GitPluginPermissionManager;
import com.galdatix.jira.git.gitmanager.SingleGitManager;
import com.galdatix.jira.git.gitviewer.GitViewerFilter;
import com.galdatix.jira.git.users.frontendsettings.UserFrontendSettingsManager;
import com.galdatix.jira.git.utils.JiraUtils;
import com.galdatix.jira.git.utils.UrlManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

public class RecentRepositoriesLinkFactory extends RepositoriesLinkFactory {

    /**
     * Cap on the number of links, counted after the first entry is dropped.
     */
    private static final int MAX_ITEMS = 5;

    private final UserRepoHistoryManager userRepoHistoryManager;

    public RecentRepositoriesLinkFactory(UserRepoHistoryManager userRepoHistoryManager,
                                         UrlManager urlManager,
                                         GitPluginPermissionManager gitPluginPermissionManager,
                                         UserFrontendSettingsManager userFrontendSettingsManager,
                                         JiraUtils jiraUtils) {
        super(urlManager, gitPluginPermissionManager, userFrontendSettingsManager, jiraUtils);
        this.userRepoHistoryManager = userRepoHistoryManager;
    }

    @Nonnull
    @Override
    protected List<SingleGitManager> getRepositories(ApplicationUser user) {
        Collection<SingleGitManager> history = Collections2.filter(userRepoHistoryManager.getRepoHistoryWithPermissionChecks(user),
                GitViewerFilter.INSTANCE);
        
        if (history.isEmpty()) {
            return Collections.emptyList();
        }

        // The filtered view is copied into an ArrayList because subList needs a List. The end
        // index is min(6, size): a history of 8 gives indices 1 to 5, which is five links. A
        // history of 3 gives two links, and a history of 1 gives subList(1, 1), an empty list.
        List<SingleGitManager> result =  new ArrayList<SingleGitManager>();
        result.addAll(history);
        
        // the first entry is the current repository, so it is skipped
        return result.subList(1, Math.min(MAX_ITEMS + 1, result.size()));
    }
}
