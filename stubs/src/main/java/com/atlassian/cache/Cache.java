// Stand-in for com.atlassian.cache.Cache: a named cache whose missing values come from its loader.
package com.atlassian.cache;

public interface Cache<K, V> {
    String getName();

    V get(K key);

    void put(K key, V value);

    void remove(K key);

    void removeAll();
}
