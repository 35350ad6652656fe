/*
 * Contract for a cache of indexed-revision info keyed by integer repository id, with load from
 * storage, flush back to it, and get, putIfAbsent and remove.
 */
package com.galdatix.jira.git.gitmanager;

import com.galdatix.jira.git.CachedRepositoryInfo;
import com.galdatix.jira.git.ao.model.GitRepository;

import java.util.List;

public interface IndexedRevisionsCacheManager {

    void loadIndexedRevisionsInfoCache();

    void flushIndexedRevisionsInfoCache();

    @Deprecated
    void invalidateIndexedRevisionsCacheEntriesRemovedByAnotherNode(List<GitRepository> allRepositoriesFromDb);

    CachedRepositoryInfo get(int id);

    CachedRepositoryInfo putIfAbsent(int id, CachedRepositoryInfo value);

    CachedRepositoryInfo remove(int id);

}
