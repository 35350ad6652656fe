/*
 * Offers at most one menu link: the first entry of the user's permission-checked repository
 * history that passes GitViewerFilter, treated as the current repository.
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

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

public class CurrentRepositoryLinkFactory extends RepositoriesLinkFactory {

    private final UserRepoHistoryManager userRepoHistoryManager;

    public CurrentRepositoryLinkFactory(UrlManager urlManager, GitPluginPermissionManager gitPluginPermissionManager,
                                        UserRepoHistoryManager userRepoHistoryManager, UserFrontendSettingsManager userFrontendSettingsManager, JiraUtils jiraUtils) {
        super(urlManager, gitPluginPermissionManager, userFrontendSettingsManager, jiraUtils);
        this.userRepoHistoryManager = userRepoHistoryManager;
    }

    @Nonnull
    @Override
    protected List<SingleGitManager> getRepositories(ApplicationUser user) {
        Collection<SingleGitManager> managers = Collections2.filter(
                userRepoHistoryManager.getRepoHistoryWithPermissionChecks(user), GitViewerFilter.INSTANCE);
        if (managers.isEmpty()) {
            return Collections.emptyList();
        }
        return Collections.singletonList(managers.iterator().next());
    }
}
