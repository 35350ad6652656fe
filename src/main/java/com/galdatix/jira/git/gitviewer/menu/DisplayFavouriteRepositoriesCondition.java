/*
 * Decides whether a plugin web item is shown: it looks up the current user's favourite
 * repositories and displays the item only when there is at least one.
 */
package com.galdatix.jira.git.gitviewer.menu;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;
import com.galdatix.jira.git.gitviewer.management.FavouritesRepoManager;
import com.galdatix.jira.git.users.JiraUserWrapper;

import java.security.Principal;
import java.util.Map;

public class DisplayFavouriteRepositoriesCondition implements Condition {
  private final FavouritesRepoManager favouritesRepoManager;

  public DisplayFavouriteRepositoriesCondition(FavouritesRepoManager favouritesRepoManager) {
    this.favouritesRepoManager = favouritesRepoManager;
  }

  /**
   * Ignores any configuration parameters; the decision depends only on the render context.
   */
  @Override
  public void init(Map<String, String> arg0) throws PluginParseException {
  }

  @Override
  public boolean shouldDisplay(Map<String, Object> context) {
    // The context's "user" entry must be a Principal or null; any other type makes the cast throw.
    ApplicationUser user = new JiraUserWrapper((Principal) context.get("user")).getApplicationUser();
    return !favouritesRepoManager.getFavouriteRepositories(user).isEmpty();
  }
}
