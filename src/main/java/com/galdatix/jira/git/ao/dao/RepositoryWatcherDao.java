/*
 * Contract for recording which user watches which repository: lookups by entry, repository or
 * repository and user, plus create, delete and id streaming.
 */
package com.galdatix.jira.git.ao.dao;

import com.galdatix.jira.git.ao.model.RepoWatcherEntry;

public interface RepositoryWatcherDao
{
    public RepoWatcherEntry get(Integer repoId);

    public RepoWatcherEntry[] getByRepositoryId(Integer repoId);

    public RepoWatcherEntry getByRepositoryIdAndUserId(Integer repoId, String userId);

    public void create(Integer repoId, String userId);

    public void delete(RepoWatcherEntry... repoWatcherEntries);

    public void deleteByRepositoryId(Integer repoId);

    public void stream(StreamCallback callback);
}
