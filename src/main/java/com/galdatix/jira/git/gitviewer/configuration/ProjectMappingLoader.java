/*
 * Turns a set of project ids into the set of repository ids mapped to them, reading mapping rows
 * through the DAO. It is the loading function that ProjectMappingManagerImpl hands to its cache,
 * which is keyed by project-id sets. An empty input returns an empty key without querying storage.
 */
package com.galdatix.jira.git.gitviewer.configuration;

import com.galdatix.jira.git.ao.dao.ProjectMappingDao;
import com.galdatix.jira.git.ao.model.ProjectMappingEntry;
import com.galdatix.jira.git.utils.cache.IntArraySetKey;
import com.galdatix.jira.git.utils.cache.LongArraySetKey;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;

import javax.annotation.Nonnull;

public class ProjectMappingLoader implements Function<LongArraySetKey, IntArraySetKey> {
	private final ProjectMappingDao dao;

	public ProjectMappingLoader(ProjectMappingDao dao) {
		this.dao = dao;
	}

	@Override
	public IntArraySetKey apply(LongArraySetKey longArraySetKey) {
		Set<Long> key = longArraySetKey.toSet();
		return load(key);
	}

	@Nonnull
	private IntArraySetKey load(Set projectIds) {
		if (projectIds.isEmpty()){
			return new IntArraySetKey(Collections.emptySet());
		}

		ProjectMappingEntry[] existingEntries = this.dao.getByProjectIds(projectIds);
		// Capacity is twice the row count, so adding every repository id fits without rehashing.
		// Several rows for one repository collapse into a single entry.
		Set<Integer> existingRepositories = new HashSet<>(existingEntries.length * 2);
		for (ProjectMappingEntry entry: existingEntries) {
			existingRepositories.add(entry.getRepositoryId().intValue());
		}

		return new IntArraySetKey(existingRepositories);
	}
}
