// Stand-in for com.atlassian.cache.CacheManager: in-memory caches (Guava) with loaders, expiry and size limits.
package com.atlassian.cache;

import com.google.common.cache.CacheBuilder;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

public class StubCacheManager implements CacheManager {
    private final ConcurrentMap<String, Cache<?, ?>> caches = new ConcurrentHashMap<>();

    public StubCacheManager() {
    }

    @Override
    @SuppressWarnings("unchecked")
    public <K, V> Cache<K, V> getCache(String name, CacheLoader<K, V> loader, CacheSettings settings) {
        // One cache per name, like the host: a second call with the same name gets the first cache.
        return (Cache<K, V>) caches.computeIfAbsent(name, n -> new MemoryCache<K, V>(n, loader, settings));
    }

    /** Host side: empties every flushable cache. */
    public void flushCaches() {
        for (Cache<?, ?> cache : caches.values()) {
            cache.removeAll();
        }
    }

    private static final class MemoryCache<K, V> implements Cache<K, V> {
        private final String name;
        private final CacheLoader<K, V> loader;
        private final com.google.common.cache.Cache<K, V> store;

        /**
         * Only the expiry and maximum-size settings are applied here. The flushable and local
         * settings are never read, so flushCaches empties every cache, while atlassian-cache
         * leaves out caches built as not flushable.
         */
        MemoryCache(String name, CacheLoader<K, V> loader, CacheSettings settings) {
            this.name = name;
            this.loader = loader;
            CacheBuilder<Object, Object> builder = CacheBuilder.newBuilder();
            if (settings != null) {
                if (settings.getExpireAfterAccess() != null) {
                    builder.expireAfterAccess(settings.getExpireAfterAccess(), TimeUnit.MILLISECONDS);
                }
                if (settings.getExpireAfterWrite() != null) {
                    builder.expireAfterWrite(settings.getExpireAfterWrite(), TimeUnit.MILLISECONDS);
                }
                if (settings.getMaxEntries() != null) {
                    builder.maximumSize(settings.getMaxEntries());
                }
            }
            this.store = builder.build();
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public V get(K key) {
            V value = store.getIfPresent(key);
            if (value == null && loader != null) {
                value = loader.load(key);
                if (value != null) {
                    V previous = store.asMap().putIfAbsent(key, value);
                    if (previous != null) {
                        value = previous;
                    }
                }
            }
            return value;
        }

        @Override
        public void put(K key, V value) {
            store.put(key, value);
        }

        @Override
        public void remove(K key) {
            store.invalidate(key);
        }

        @Override
        public void removeAll() {
            store.invalidateAll();
        }
    }
}
