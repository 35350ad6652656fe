/*
 * Storage contract for Git repository records: lookup by id, display name or tracked folder id,
 * listing all records, creation (empty or from GProperties), saving, update by id, which can throw
 * an internal plugin error, and deletion.
 */
package com.galdatix.jira.git.ao.dao;

import com.galdatix.jira.git.GProperties;
import com.galdatix.jira.git.ao.model.GitRepository;
import com.galdatix.jira.git.exception.internal.InternalGitPluginErrorException;

import java.util.List;

public interface GitRepositoryDao {

    GitRepository getById(int id);

    GitRepository getByDisplayName(String displayName);

    List<GitRepository> getAll();

    List<GitRepository> getByTrackedFolderId(int id);

    GitRepository create();

    GitRepository create(GProperties properties);

    void save(GitRepository gitRepository);

    void update(int id, GProperties properties) throws InternalGitPluginErrorException;

    void delete(GitRepository gitRepository);
}
