/*
 * Stores project–repository mapping rows through the DAO and answers repository-by-project lookups
 * from a SimpleCache keyed by project-id sets, with ProjectMappingLoader as its loading function.
 * The set, remove and cleanup methods write to the DAO and then clear the whole cache, so later
 * lookups read storage again. reset and destroy only clear the cache. ProjectManager is consulted
 * so that mappings are created only for projects it returns, and cleanupProjects removes mappings
 * for projects it no longer returns.
 */
package com.galdatix.jira.git.gitviewer.configuration;

import com.atlassian.jira.project.ProjectManager;
import com.galdatix.jira.git.ao.dao.ProjectMappingDao;
import com.galdatix.jira.git.ao.dao.StreamCallback;
import com.galdatix.jira.git.ao.model.ProjectMappingEntry;
import com.galdatix.jira.git.utils.cache.IntArraySetKey;
import com.galdatix.jira.git.utils.cache.LongArraySetKey;
import com.galdatix.jira.git.utils.cache.SimpleCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.java.ao.Query;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;

public class ProjectMappingManagerImpl implements ProjectMappingManager, DisposableBean {
    /**
     * Default capacity that the two-argument constructor passes to SimpleCache.
     */
    private static final int CACHE_SIZE = 10_000;
    private static Logger log = LoggerFactory.getLogger(ProjectMappingManagerImpl.class);

    private final ProjectMappingLoader loader;
    private final ProjectMappingDao dao;
    private final ProjectManager projectManager;
    private final SimpleCache<LongArraySetKey, IntArraySetKey> cache;


    public ProjectMappingManagerImpl(ProjectManager projectManager, ProjectMappingDao dao){
        this(projectManager, dao, CACHE_SIZE);
    }

    /**
     * The loader uses the same DAO that this class writes to, so values reloaded after a cache
     * clear reflect those writes.
     */
    public ProjectMappingManagerImpl(ProjectManager projectManager, ProjectMappingDao dao, int cacheSize){
        this.projectManager = projectManager;
        this.dao = dao;
        this.loader = new ProjectMappingLoader(dao);
        this.cache = new SimpleCache<>(cacheSize, this.loader);
    }

    @Override
    public void destroy() throws Exception {
        this.cache.clear();
    }

    /**
     * Replaces a repository's project set. A sorted copy of the requested ids lets each current
     * row be checked by binary search. Rows whose project is not requested are deleted, and
     * requested ids with no row are created. Example: rows for projects {1,2}, request {2,3}: the
     * row for 1 is deleted, 2 is kept, 3 is created if ProjectManager returns project 3.
     */
    @Override
    public void setMappingProjectsForRepository(Integer repositoryId, Collection<Long> projectsIds) {
        log.debug("setMappingProjectsForRepository: repo {} <-> {}", repositoryId, Arrays.asList(projectsIds));

        //order the ids;
        List<Long> orderedProjectsIds = new ArrayList<>();
        orderedProjectsIds.addAll(projectsIds);
        Collections.sort(orderedProjectsIds);

        //get the current mappings of the repository
        ProjectMappingEntry[] currentProjectMapping = this.dao.getByRepositoryId(repositoryId);
        List<Long> existingProjects = new ArrayList<>();
        List<Integer> entriesIdsToRemove = new ArrayList<>();

        for (ProjectMappingEntry aCurrentProjectMapping : currentProjectMapping) {
            if (Collections.binarySearch(orderedProjectsIds, aCurrentProjectMapping.getProjectId()) < 0) {
                entriesIdsToRemove.add(aCurrentProjectMapping.getID());
            }
            else {
                existingProjects.add(aCurrentProjectMapping.getProjectId());
            }
        }

        // subtract removes one occurrence per already-mapped project and keeps the rest, leaving
        // the requested ids that have no current row.
        Collection<Long> projectsToAdd = CollectionUtils.subtract(projectsIds, existingProjects);

        for (Integer entryId : entriesIdsToRemove) {
            // Each entry is fetched again by its row ID because delete takes the entity, not the
            // ID.
            this.dao.delete(this.dao.get(entryId));
        }

        for (Long projectId : projectsToAdd) {
            // Ids for which ProjectManager returns no project are skipped, so no row is created
            // for them.
            if (this.projectManager.getProjectObj(projectId) != null){
                this.dao.create(repositoryId, projectId);
            }
        }

        // The whole cache is cleared because any cached project set might include this repository.
        this.cache.clear();
    }

    /**
     * Reads the DAO directly, bypassing the cache, and keeps the order in which the DAO returns
     * rows.
     */
    @Override
    public List<Long> getMappingProjectsForRepository(Integer repositoryId) {
        ProjectMappingEntry[] existingEntries = this.dao.getByRepositoryId(repositoryId);
        List<Long> existingProjects = new ArrayList<>(existingEntries.length);
        for (ProjectMappingEntry entry: existingEntries) {
            existingProjects.add(entry.getProjectId());
        }

        return existingProjects;
    }

    @Override
    public IntArraySetKey getMappingRepositoriesForProject(Long projectId) {
        return getMappingRepositoriesForProjects(Collections.singleton(projectId));
    }

    /**
     * The set is wrapped in a LongArraySetKey for the cache lookup; the single-project variant
     * above goes through this same path with a one-element set.
     */
    @Override
    public IntArraySetKey getMappingRepositoriesForProjects(Set<Long> projectIds){
        LongArraySetKey key = new LongArraySetKey(projectIds);
        return this.cache.getCachedValue(key);
    }

    /**
     * Loads every row for the project, logs each at debug level, deletes them in one DAO call,
     * then clears the cache. removeMappingForRepository below does the same by repository id.
     */
    @Override
    public void removeMappingForProject(Long projectId) {
        ProjectMappingEntry[] currentProjectMapping = this.dao.getByProjectId(projectId);

        logForAll(currentProjectMapping, "removeMappingForProject().onRowRead");

        this.dao.delete(currentProjectMapping);

        this.cache.clear();
    }

    @Override
    public void removeMappingForRepository(Integer repositoryId) {
        ProjectMappingEntry[] currentProjectMapping = this.dao.getByRepositoryId(repositoryId);

        logForAll(currentProjectMapping, "removeMappingForRepository().onRowRead");

        this.dao.delete(currentProjectMapping);

        this.cache.clear();
    }

    /**
     * Checks the debug level first so the string building in the loop is skipped when debug output
     * is off.
     */
    private void logForAll(ProjectMappingEntry[] projectMappingForDeletion, String logMessage) {
        if (log.isDebugEnabled()){
            for (ProjectMappingEntry entry : projectMappingForDeletion){
                log.debug(logMessage + ": projId=" + entry.getProjectId() + ", repoId=" + entry.getRepositoryId());
            }
        }
    }

    /**
     * The DAO streams row ids to the callback. Each entry is fetched and its repository id is
     * added, so a repository that appears in many rows is listed once.
     */
    @Override
    public Set<Integer> getPersistedRepositories() {
        final Set<Integer> persistedRepositories = new HashSet<>();
        dao.stream(new StreamCallback() {
            @Override
            public void call(Integer id) {
               ProjectMappingEntry entry = dao.get(id);
                log.debug("getPersistedRepositories().onRowRead: projId={}, repoId={}", entry.getProjectId(), entry.getRepositoryId());
                persistedRepositories.add(entry.getRepositoryId().intValue());
            }
        });

        return persistedRepositories;
    }

    /**
     * First collects the distinct project ids across all rows. Then, after streaming ends, it
     * removes every mapping whose project ProjectManager no longer returns. Each removal already
     * clears the cache, and the last clear covers the run with nothing removed.
     */
    @Override
    public void cleanupProjects() {
        Query select = Query.select();
        final Set<Long> persistedProjects = new HashSet<>();
        dao.stream(new StreamCallback() {
            @Override
            public void call(Integer id) {
                ProjectMappingEntry entry = dao.get(id);
                log.debug("cleanupProjects().onRowRead: projId={}, repoId={}", entry.getProjectId(), entry.getRepositoryId());
                persistedProjects.add(entry.getProjectId());
            }
        });

        for (Long projectId : persistedProjects) {
            if (this.projectManager.getProjectObj(projectId) == null){
                log.debug("cleanupProjects().deleteByProject: {}", projectId);
                this.removeMappingForProject(projectId);
            }
        }

        this.cache.clear();
    }

    /**
     * Drops cached lookups only; persisted mappings are untouched.
     */
    @Override
    public void reset() {
        cache.clear();
    }
}
