/*
 * Removes, from a list of revisions, those whose repository is limited to its mapped projects when
 * none of the given project keys is among them. For each revision the filter looks up the
 * repository's manager and checks whether the revision should be suppressed. That check caches the
 * repository's mapped project keys in a map created once per filter call, so each repository's
 * mapping is read and converted only once.
 */
package com.galdatix.jira.git.revisions;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.galdatix.jira.git.gitmanager.GitManager;
import com.galdatix.jira.git.gitmanager.MultipleGitRepositoryManager;
import com.galdatix.jira.git.gitmanager.SingleGitManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class RevisionFilter<T extends Revision> {

    private final ProjectManager projectManager;
    private final MultipleGitRepositoryManager multipleGitRepositoryManager;

    public RevisionFilter(MultipleGitRepositoryManager multipleGitRepositoryManager, ProjectManager projectManager) {

        this.projectManager = projectManager;
        this.multipleGitRepositoryManager = multipleGitRepositoryManager;

    }

    /**
     * The list is changed in place through its iterator and the same instance is returned. For
     * example, with a repository limited to mapped projects ABC and XYZ, keys [DEF] remove its
     * revisions and keys [ABC] keep them.
     */
    public List<T> filterByLimitGitDataSetting(Collection<String> projectKeys, List<T> logEntries) {
        if (logEntries.isEmpty()) {
            return logEntries; // shortcut for issues with no associated commits
        }

        Map<Integer, List<String>> projectMappingsPerRepo = new HashMap<Integer, List<String>>();

        Iterator<T> logEntriesIterator = logEntries.iterator();
        while (logEntriesIterator.hasNext()) {
            T logEntry = logEntriesIterator.next();

            // Each revision's repository id must resolve to a SingleGitManager because of this
            // cast.
            final SingleGitManager manager = (SingleGitManager) multipleGitRepositoryManager.getGitManager(logEntry.getRepositoryId());
            if (shouldBeSuppressedByLimitGitDataSetting(projectKeys, manager, projectMappingsPerRepo)) {
                logEntriesIterator.remove();
            }
        }

        return logEntries;
    }

    /**
     * Mapped ids that no longer resolve to a project are skipped. If none resolve, the key list is
     * empty and that repository is never filtered.
     */
    private List<String> convertToKeys(List<Long> mappingProjectIds) {
        List<String> projectKeys = new LinkedList<String>();
        for (Long id : mappingProjectIds) {
            Project project = projectManager.getProjectObj(id);
            if (project != null) {
                projectKeys.add(project.getKey());
            }
        }
        return projectKeys;
    }

    /**
     * A repository id missing from the cache triggers a load of its mapping ids and their
     * conversion to keys. The result is stored so later revisions of the same repository reuse it.
     */
    boolean shouldBeSuppressedByLimitGitDataSetting(Collection<String> projectKeys, GitManager manager, Map<Integer, List<String>> projectMappingsPerRepo) {
        List<String> mappingProjectKeys = projectMappingsPerRepo.get(manager.getId());

        if(mappingProjectKeys  == null) {
            List<Long> mappingProjectIds = multipleGitRepositoryManager.getMappingProjectsForRepository(manager.getId());
            mappingProjectKeys = convertToKeys(mappingProjectIds);
            projectMappingsPerRepo.put(manager.getId(), mappingProjectKeys);
        }

        return shouldFilterByLimitGitDataSetting(manager, mappingProjectKeys) &&
                    shouldBeSuppressedByLimitGitDataSetting(projectKeys, mappingProjectKeys);
    }

    /**
     * An empty projectKeys collection returns true, so a limited repository with mappings is
     * suppressed.
     */
    private boolean shouldBeSuppressedByLimitGitDataSetting(Collection<String> projectKeys, Collection<String> mappingProjectKeys) {
        for (String projectKey : projectKeys) {
            if (mappingProjectKeys.contains(projectKey)) {
                return false;
            }
        }
        return true;
    }

    private boolean shouldFilterByLimitGitDataSetting(GitManager gitManager, Collection<String> mappingProjectKeys) {
        // Filtering applies only when the repository has the limit flag set and at least one
        // resolvable mapped project.
        return gitManager.isLimitGitData() && !mappingProjectKeys.isEmpty();
    }

}
