/*
 * Keeps one ReindexProgressAnalyser per task id in a node-local cache, which evicts an entry after
 * an hour without access and holds at most 1000 entries. Looking up an unknown id makes and stores
 * a new empty analyser. createAnalyser and setAnalyser drop any old entry first, and destroy
 * empties the cache when the Spring bean is disposed.
 */
package com.galdatix.jira.git.revisions;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheLoader;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettings;
import com.atlassian.cache.CacheSettingsBuilder;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.DisposableBean;

public class AnalysersHistoryCache implements DisposableBean {
    private final static int ANY_MAGIC_NUMBER = 123;
    private final static int MAX_SIZE = 1000;
    private final static int MAX_ANALYSER_LIFETIME_IN_MINS = 60;
    private Cache<String, ReindexProgressAnalyser> analysers;

    public AnalysersHistoryCache(CacheManager cacheFactory) {
        CacheLoader<String, ReindexProgressAnalyser> cacheLoader = new CacheLoader<String, ReindexProgressAnalyser>() {
            @Override
            public ReindexProgressAnalyser load(String taskId) {
                return new ReindexProgressAnalyser();
            }
        };

        CacheSettings cacheSettings = new CacheSettingsBuilder()
                .expireAfterAccess(MAX_ANALYSER_LIFETIME_IN_MINS, TimeUnit.MINUTES)
                .maxEntries(MAX_SIZE)
                .local()
                .build();

        // The cache is fetched by this class's full name plus ".cache", so instances given the
        // same CacheManager get the same named cache.
        this.analysers = cacheFactory.getCache(AnalysersHistoryCache.class.getName() + ".cache", cacheLoader, cacheSettings);
    }

    public ReindexProgressAnalyser getAnalyser(String taskId) {
        // Never null for an unknown id, because the loader builds and stores a fresh analyser.
        return analysers.get(taskId);
    }

    public ReindexProgressAnalyser createAnalyser(String taskId) throws ExecutionException {
        // Removing first makes the following get run the loader, so the caller always receives a
        // new analyser even when one already existed for the task.
        analysers.remove(taskId);
        return analysers.get(taskId);
    }

    public void setAnalyser(String taskId, ReindexProgressAnalyser analyser) throws ExecutionException {
        analysers.remove(taskId);
        analysers.put(taskId, analyser);
    }

    public void destroy() {
        analysers.removeAll();
    }
}
