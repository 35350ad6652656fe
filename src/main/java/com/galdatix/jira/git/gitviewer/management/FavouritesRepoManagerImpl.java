/*
 * Keeps each user's favourite repository ids as JSON array text under one user property. Add keeps
 * the list in ascending order, and add and remove rely on that order for binary search. Each
 * public method loads the list fresh, changes it and writes it back. Unreadable stored values are
 * removed and treated as empty, and ids whose git manager no longer resolves are pruned when the
 * managers are listed.
 */
package com.galdatix.jira.git.gitviewer.management;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserPropertyManager;
import com.opensymphony.module.propertyset.InvalidPropertyTypeException;
import com.galdatix.jira.git.gitmanager.MultipleGitRepositoryManager;
import com.galdatix.jira.git.gitmanager.SingleGitManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.type.TypeFactory;

public class FavouritesRepoManagerImpl implements FavouritesRepoManager {
	private static Logger log = Logger.getLogger(FavouritesRepoManagerImpl.class);

	private static final String PROPERTY_KEY = "GitViewerManagementFavouriteRepositories";
	private final UserPropertyManager userPropertyManager;
	private final MultipleGitRepositoryManager multipleGitRepositoryManager;

	public FavouritesRepoManagerImpl(UserPropertyManager userPropertyManager, MultipleGitRepositoryManager multipleGitRepositoryManager) {
		this.userPropertyManager = userPropertyManager;
		this.multipleGitRepositoryManager = multipleGitRepositoryManager;
	}

	/**
	 * Does nothing if the repository does not resolve or is already a favourite. Otherwise it
	 * inserts at the binary-search insertion point to keep the order. Example: [2,5] plus 4: the
	 * search returns -2, the insertion point is 1, and the list becomes [2,4,5].
	 */
	@Override
	public void addRepoToFavourites(int repoId, ApplicationUser user) {
		SingleGitManager manager = (SingleGitManager) multipleGitRepositoryManager.getGitManager(repoId);
		if (manager == null) {
			return;
		}

		List<Integer> repositories = getFavouriteRepositoriesIds(user);

		int index = Collections.binarySearch(repositories, repoId);
		if (index >= 0) {
			return;
		}

		int insertionPoint = getInsertionPoint(index);
		repositories.add(insertionPoint, repoId);
		saveRepositories(repositories, user);
	}

	/**
	 * Returns a newly built list on each call, so callers may change it without affecting stored
	 * data until it is saved.
	 */
	@Override
	public List<Integer> getFavouriteRepositoriesIds(ApplicationUser user) {
		return loadRepositories(user);
	}

	/**
	 * Returns the managers in stored id order and saves the list back only when some id did not
	 * resolve.
	 */
	@Override
	public Collection<SingleGitManager> getFavouriteRepositories(ApplicationUser user) {
		List<Integer> ids = getFavouriteRepositoriesIds(user);
		List<Integer> correctIds = new ArrayList<Integer>(ids.size());
		Collection<SingleGitManager> managers = new ArrayList<SingleGitManager>(ids.size());
		for (Integer id : ids) {
			SingleGitManager manager = (SingleGitManager) multipleGitRepositoryManager.getGitManager(id);
			if (manager != null) {
				managers.add(manager);
				correctIds.add(id);
			}
		}

		if (correctIds.size() != ids.size()) {  //there were some id(s) of disabled (or some other reason for null value) repositories. Store without them there.
			saveRepositories(correctIds, user);
		}

		return managers;
	}


	/**
	 * Uses the binary-search index directly; an id that is absent leaves storage unchanged.
	 */
	@Override
	public void removeRepoFromFavourites(int repoId, ApplicationUser user) {
		List<Integer> repositories = getFavouriteRepositoriesIds(user);

		int index = Collections.binarySearch(repositories, repoId);
		if (index < 0) {
			return;
		}

		repositories.remove(index);
		saveRepositories(repositories, user);
	}

    /**
     * Uses a linear scan, so the result does not depend on the stored list being sorted.
     */
    @Override
	public boolean isFavouriteRepo(final int repoId, final ApplicationUser user) {
        List<Integer> favourites = getFavouriteRepositoriesIds(user);
        for (final Integer id: favourites) {
            if (repoId == id.intValue()){
                return true;
            }
        }
        return false;
	}

	/**
	 * Reverses binarySearch's encoding of a miss as -(insertion point) - 1; for example, -3 gives
	 * 2.
	 */
	private int getInsertionPoint(int searchResult) {
		return -searchResult - 1;
	}

	/**
	 * A serialization failure is rethrown unchecked, and the property is left unchanged.
	 */
	private void saveRepositories(List<Integer> repositoriesToSave, ApplicationUser user) {
		ObjectMapper objectMapper = new ObjectMapper();
		String string;
		try {
			string = objectMapper.writeValueAsString(repositoriesToSave);
		} catch (IOException e) {
			throw new RuntimeException("Can't serialize array of int to String. ", e);
		}
		userPropertyManager.getPropertySet(user).setText(PROPERTY_KEY, string);
	}

	/**
	 * A missing property gives an empty list. Unparseable JSON or a property of the wrong type is
	 * logged, the property is removed, and an empty list is returned. The loaded list is not
	 * re-sorted.
	 */
	private List<Integer> loadRepositories(ApplicationUser user) {
		ObjectMapper objectMapper = new ObjectMapper();
		TypeFactory typeFactory = objectMapper.getTypeFactory();
		try {
			String string = userPropertyManager.getPropertySet(user).getText(PROPERTY_KEY);
			if (string != null) {
				return objectMapper.readValue(string, typeFactory.constructCollectionType(List.class, Integer.class));
			}
		} catch (IOException e) {
			log.error("Can't unserialize json string. Looks like there was bad value saved. ", e);
			userPropertyManager.getPropertySet(user).remove(PROPERTY_KEY);
		} catch (InvalidPropertyTypeException e) {
			log.error("Incorrect value was saved to ApplicationUser properties. Can't produce object", e);
			userPropertyManager.getPropertySet(user).remove(PROPERTY_KEY);
		}
		return new ArrayList<Integer>();
	}
}
