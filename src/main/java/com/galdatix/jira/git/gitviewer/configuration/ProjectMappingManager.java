/*
 * Declares the two-way mapping between repositories (Integer ids) and projects (Long ids):
 * replacing a repository's projects, lookups in each direction, removal by either side, listing
 * mapped repositories, pruning mappings of vanished projects, and resetting cached state.
 */
package com.galdatix.jira.git.gitviewer.configuration;

import com.galdatix.jira.git.utils.cache.IntArraySetKey;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface ProjectMappingManager {

	void setMappingProjectsForRepository(Integer repositoryId, Collection<Long> projectsIds);
	List<Long> getMappingProjectsForRepository(Integer repositoryId);

    IntArraySetKey getMappingRepositoriesForProject(Long projectId);
    IntArraySetKey getMappingRepositoriesForProjects(Set<Long> projectIds);

	// Removes mappings for specific project, ie.: repositories.
	void removeMappingForProject(Long projectId);
	void removeMappingForRepository(Integer repositoryId);

	Set<Integer> getPersistedRepositories();

	void cleanupProjects();

	void reset();
}
