/*
 * Storage contract for repository-to-project links: lookup by entry id, one or many project ids,
 * or repository id; creation; bulk deletion; and streaming of entry ids to a callback.
 */
package com.galdatix.jira.git.ao.dao;

import com.galdatix.jira.git.ao.model.ProjectMappingEntry;

import java.util.Set;

public interface ProjectMappingDao {
    ProjectMappingEntry get(Integer id);
    ProjectMappingEntry[] getByProjectIds(Set<Long> projectId);
    ProjectMappingEntry[] getByRepositoryId(int repositoryId);
    ProjectMappingEntry[] getByProjectId(Long projectId);
    void create(Integer repositoryId, Long projectId);
    void delete(ProjectMappingEntry... entries);

    void stream(StreamCallback callback);
}
