/*
 * Keeps indexed-revision info per repository id in a concurrent map, which is loaded from a JSON
 * file under the local home at construction and written back whole by
 * flushIndexedRevisionsInfoCache. Loading first tries the current per-entry format, then converts
 * an older flat property layout. On any other failure it deletes the file and starts empty, so a
 * bad file costs only the cached data. get, putIfAbsent and remove work only on the in-memory map;
 * nothing reaches disk until the next flush.
 */
package com.galdatix.jira.git.gitmanager;

import com.atlassian.jira.component.ComponentAccessor;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.galdatix.jira.git.CachedRepositoryInfo;
import com.galdatix.jira.git.GitPropertyKey;
import com.galdatix.jira.git.ao.model.GitRepository;
import com.galdatix.jira.git.utils.JiraUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class IndexedRevisionsCacheManagerImpl implements IndexedRevisionsCacheManager {

    private static final Logger log = Logger.getLogger(IndexedRevisionsCacheManager.class);
    /**
     * Used by flush; the loader creates its own instance.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    /**
     * Non-null after construction, because loading always ends with a map in place.
     */
    ConcurrentHashMap<Integer, CachedRepositoryInfo> indexedRevisionsCache;
    private MultipleGitRepositoryManager repositoryManager;

    private final JiraUtils jiraUtils;

    public IndexedRevisionsCacheManagerImpl(JiraUtils jiraUtils) {
        this.jiraUtils = jiraUtils;
        // Loading here means the map exists before any get, putIfAbsent or remove call.
        loadIndexedRevisionsInfoCache();
    }

    /**
     * Looked up from OSGi on the first call and cached, so later calls return the same instance.
     */
    public MultipleGitRepositoryManager getRepositoryManager() {
        if (null == repositoryManager) {
            repositoryManager = ComponentAccessor.getOSGiComponentInstanceOfType(MultipleGitRepositoryManager.class);
        }
        return repositoryManager;
    }

    @Override
    public void loadIndexedRevisionsInfoCache() {
        // Same location that flush writes: local home, then data, git-plugin,
        // indexed-revisions-info-cache.
        File cache = FileUtils.getFile(jiraUtils.getLocalHomePath(), "data", "git-plugin", "indexed-revisions-info-cache");
        try {
            // Only the first load on an instance reads the file; later calls keep the current map,
            // including changes not yet flushed.
            if (null != indexedRevisionsCache) {
                return;
            }
            // With no file yet, as on a first start, the cache begins empty.
            if (!cache.exists()) {
                indexedRevisionsCache = new ConcurrentHashMap<>();
                return;
            }

            String cacheJson = FileUtils.readFileToString(cache, StandardCharsets.UTF_8);
            ObjectMapper mapper = new ObjectMapper();
            Map<Integer, CachedRepositoryInfo> result = null;
            // A parse failure is taken to mean the older format and is handed to migration.
            try {
                result = mapper.readValue(cacheJson, new TypeReference<Map<Integer, CachedRepositoryInfo>>() {
                });
            } catch (Exception e) {
                // JSON format from previous version
                log.info("Indexed revisions info cache scheme was changed. Starting migration...");
                // migrateCache throws IOException on failure, which the outer catch handles by
                // deleting the file.
                result = migrateCache(cacheJson, mapper);
            }
            indexedRevisionsCache = null == result ? new ConcurrentHashMap<>() : new ConcurrentHashMap<>(result);
        } catch (Throwable t) {
            // Any failure, errors included, leaves the map null at this point; the file is deleted
            // so the next start does not fail on it again.
            log.info("There was a problem loading indexed revisions info cache from disk. The cache was rebuilt.", t);
            FileUtils.deleteQuietly(cache);
        } finally {
            // Guarantees a map even after a failed read.
            if (null == indexedRevisionsCache) {
                indexedRevisionsCache = new ConcurrentHashMap<>();
            }
        }
    }

    /**
     * Each entry in the older format is a flat map from property names to values. The last indexed
     * date is copied when present. Every property whose name starts with the branch-revision
     * prefix becomes a branch entry: the rest of the name is the branch and the value is its
     * revision, so the prefix followed by master maps master to that property's string. Any
     * failure, including a value of the wrong type, surfaces as IOException.
     */
    private Map<Integer, CachedRepositoryInfo> migrateCache(String cacheJson, ObjectMapper mapper) throws IOException {
        try {
            Map<Integer, Map<String, Object>> result = mapper.readValue(cacheJson, new TypeReference<Map<Integer, Map<String, Object>>>() {
            });
            // A JSON null document yields an empty map.
            if (null == result) return Collections.<Integer, CachedRepositoryInfo>emptyMap();

            Map<Integer, CachedRepositoryInfo> migrated = new HashMap<Integer, CachedRepositoryInfo>(result.size());

            for (Map.Entry<Integer, Map<String, Object>> entry : result.entrySet()) {
                CachedRepositoryInfo.Info info = new CachedRepositoryInfo.Info();

                Map<String, Object> properties = entry.getValue();

                if (null != properties.get(GitPropertyKey.GIT_LAST_INDEXED_DATE_KEY.getKey())) {
                    info.setLastIndexedDate((Long) properties.get(GitPropertyKey.GIT_LAST_INDEXED_DATE_KEY.getKey()));
                }

                List<String> keys = new ArrayList<>();
                for (String key : properties.keySet()) {
                    if (key.startsWith(GitPropertyKey.GIT_BRANCH_INDEXED_REVISION.getKey())) {
                        keys.add(key.substring(GitPropertyKey.GIT_BRANCH_INDEXED_REVISION.getKey().length()));
                    }
                }

                Map<String, String> indexedBranches = new HashMap<String, String>();
                for (String key : keys) {
                    indexedBranches.put(key, (String) properties.get(GitPropertyKey.GIT_BRANCH_INDEXED_REVISION.getKey() + key));
                }

                info.setIndexedBranches(indexedBranches);

                migrated.put(entry.getKey(), new CachedRepositoryInfo(entry.getKey(), info));
            }

            return migrated;
        } catch (Exception e) {
            log.error("Indexed revisions info cache migration failed");
            throw new IOException("Indexed revisions info cache migration failed");
        }

    }

    @Override
    public void flushIndexedRevisionsInfoCache() {
        try {
            // Nothing is written until a load has set the map.
            if (null == indexedRevisionsCache) return;

            String localPath = jiraUtils.getLocalHomePath();
            File localPluginFolder = new File(localPath + "/data/git-plugin/");
            if (!localPluginFolder.exists()) localPluginFolder.mkdirs();
            String cachePath = localPath + "/data/git-plugin/indexed-revisions-info-cache";
            File cache = new File(cachePath);
            // The old file is removed first, so the write starts from a new empty file.
            if (cache.exists()) {
                cache.delete();
            }

            cache.createNewFile();
            // Serialises the whole map. Errors are logged and not rethrown, so callers cannot tell
            // whether the flush failed.
            mapper.writeValue(cache, indexedRevisionsCache);
        } catch (Exception ex) {
            log.error("Flush indexed revisions info cache to disk failed", ex);
        }
    }

    @Override
    public CachedRepositoryInfo get(int id) {
        // Returns null for ids that are not cached.
        return indexedRevisionsCache.get(id);
    }

    @Override
    public CachedRepositoryInfo putIfAbsent(int id, CachedRepositoryInfo value) {
        // Returns the value already stored for the id, or null when this call stored the new one;
        // ConcurrentHashMap rejects a null value.
        return indexedRevisionsCache.putIfAbsent(id, value);
    }

    @Override
    public CachedRepositoryInfo remove(int id) {
        return indexedRevisionsCache.remove(id);
    }


    @Deprecated
    @Override
    public void invalidateIndexedRevisionsCacheEntriesRemovedByAnotherNode(List<GitRepository> allRepositoriesFromDb) {

        if (null == indexedRevisionsCache) return;

        // A lazy view, so each contains call walks the whole list.
        Collection<Integer> ids = Collections2.transform(allRepositoriesFromDb, new Function<GitRepository, Integer>() {
            @Override
            public Integer apply(GitRepository input) {
                return input.getID();
            }
        });

        // Removing during iteration is allowed because ConcurrentHashMap key iterators are weakly
        // consistent. Example: cached ids 1, 2 and 3 with only 1 and 3 in the list leave 1 and 3.
        for (Integer id : indexedRevisionsCache.keySet()) {
            if (!ids.contains(id)) {
                indexedRevisionsCache.remove(id);
            }
        }
    }

}
