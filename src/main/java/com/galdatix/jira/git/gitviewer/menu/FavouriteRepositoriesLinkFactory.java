/*
 * Uses as menu links the repositories that FavouritesRepoManager returns as the user's favourites,
 * leaving rendering to RepositoriesLinkFactory.
 */
package com.galdatix.jira.git.gitviewer.menu;

import com.atlassian.jira.user.ApplicationUser;
import com.galdatix.jira.git.GitPluginPermissionManager;
import com.galdatix.jira.git.gitmanager.SingleGitManager;
import com.galdatix.jira.git.gitviewer.management.FavouritesRepoManager;
import com.galdatix.jira.git.users.frontendsettings.UserFrontendSettingsManager;
import com.galdatix.jira.git.utils.JiraUtils;
import com.galdatix.jira.git.utils.UrlManager;

import java.util.Collection;

import javax.annotation.Nonnull;

import org.apache.log4j.Logger;

public class FavouriteRepositoriesLinkFactory extends RepositoriesLinkFactory {

    private static Logger log = Logger.getLogger(FavouriteRepositoriesLinkFactory.class);

    /**
     * Source of the per-user favourites list, set once in the constructor.
     */
    private final FavouritesRepoManager favouritesRepoManager;

    public FavouriteRepositoriesLinkFactory(UrlManager urlManager,
                                            GitPluginPermissionManager gitPluginPermissionManager,
                                            FavouritesRepoManager favouritesRepoManager,
                                            UserFrontendSettingsManager userFrontendSettingsManager,
                                            JiraUtils jiraUtils) {
        super(urlManager, gitPluginPermissionManager, userFrontendSettingsManager, jiraUtils);
        this.favouritesRepoManager = favouritesRepoManager;
    }

    @Nonnull
    @Override
    protected Collection<SingleGitManager> getRepositories(ApplicationUser user) {
        return favouritesRepoManager.getFavouriteRepositories(user); 
    }
}
