/*
 * Caches values from a loader function in a LinkedHashMap kept in insertion order and capped at
 * maxSize. Reads and clears lock on the map, so on a miss the loader runs while that lock is held.
 */
package com.galdatix.jira.git.utils.cache;

import com.google.common.annotations.VisibleForTesting;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javax.annotation.Nonnull;

public class SimpleCache<K, T> {

    private final LinkedHashMap<K, T> map;
    private final Function<K, T> loadFunction;

    public SimpleCache(int maxSize, @Nonnull final Function<K,T> loadFunction) {
        map = new LinkedHashMap<K, T>(maxSize) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, T> eldest) {
                // Evicts after each insert: with maxSize 2, adding a third key makes size 3 > 2
                // and drops the first key inserted. Reads do not refresh an entry's position.
                return size() > maxSize;
            }
        };
        this.loadFunction = loadFunction;
    }

    public T getCachedValue(K key) {
        synchronized (map) {
            return map.computeIfAbsent(key, cacheKey -> loadFunction.apply(key));
        }
    }

    public void clear() {
        synchronized (map) {
            map.clear();
        }
    }


    /** Methods for testing only */

    @VisibleForTesting
    int size() {
        return map.size();
    }

    @VisibleForTesting
    Set<K> keySet() {
        return map.keySet();
    }

    @VisibleForTesting
    Collection<T> values() {
        return map.values();
    }
}
