/*
 * Supplies every configured repository as the list of menu links, while the shared dependencies
 * and the rendering sit in RepositoriesLinkFactory.
 */
package com.galdatix.jira.git.gitviewer.menu;

import com.atlassian.jira.user.ApplicationUser;
import com.galdatix.jira.git.GitPluginPermissionManager;
import com.galdatix.jira.git.gitmanager.MultipleGitRepositoryManager;
import com.galdatix.jira.git.gitmanager.SingleGitManager;
import com.galdatix.jira.git.users.frontendsettings.UserFrontendSettingsManager;
import com.galdatix.jira.git.utils.JiraUtils;
import com.galdatix.jira.git.utils.UrlManager;

import java.util.Collection;

import javax.annotation.Nonnull;

public class AllRepositoriesLinkFactory extends RepositoriesLinkFactory {
    private final MultipleGitRepositoryManager multipleGitRepositoryManager;

    public AllRepositoriesLinkFactory(final MultipleGitRepositoryManager multipleGitRepositoryManager,
                                      final UrlManager urlManager,
                                      final GitPluginPermissionManager gitPluginPermissionManager,
                                      final UserFrontendSettingsManager userFrontendSettingsManager,
                                      final JiraUtils jiraUtils) {
        super(urlManager, gitPluginPermissionManager, userFrontendSettingsManager, jiraUtils);
        this.multipleGitRepositoryManager = multipleGitRepositoryManager;
    }

    @Nonnull
    @Override
    protected Collection<SingleGitManager> getRepositories(ApplicationUser user) {
        return multipleGitRepositoryManager.getSingleGitManagerList();
    }
}
