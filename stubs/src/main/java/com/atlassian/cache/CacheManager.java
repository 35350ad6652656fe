// Stand-in for com.atlassian.cache.CacheManager: creates and keeps the named caches.
package com.atlassian.cache;

public interface CacheManager {
    <K, V> Cache<K, V> getCache(String name, CacheLoader<K, V> loader, CacheSettings settings);
}
