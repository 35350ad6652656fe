// Stand-in for com.atlassian.cache.CacheLoader: makes the value of a key a cache does not hold yet.
package com.atlassian.cache;

public interface CacheLoader<K, V> {
    V load(K key);
}
