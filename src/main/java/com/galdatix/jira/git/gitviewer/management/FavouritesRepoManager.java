/*
 * Declares per-user favourite repositories: adding and removing by id, listing the ids or their
 * git managers, and checking membership.
 */
package com.galdatix.jira.git.gitviewer.management;

import com.atlassian.jira.user.ApplicationUser;
import com.galdatix.jira.git.gitmanager.SingleGitManager;

import java.util.Collection;

public interface FavouritesRepoManager {

	void addRepoToFavourites(int repoId, ApplicationUser user);

	/**
	 * Method returns preordered list for binary search.
	 */
	Collection<Integer> getFavouriteRepositoriesIds(ApplicationUser user);


	Collection<SingleGitManager> getFavouriteRepositories(ApplicationUser user);

	void removeRepoFromFavourites(int repoId, ApplicationUser user);

	boolean isFavouriteRepo(int repoId, ApplicationUser user);
}
