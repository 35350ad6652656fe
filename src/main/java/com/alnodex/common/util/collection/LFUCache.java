/*
 * Keeps values in a HashMap of entries that record the value, creation time, insertion order and
 * read count. get checks expiry lazily and counts a read. put makes room through evict only when a
 * new key is added to a full cache. evict drops expired entries first, then sorts the rest by
 * reads and insertion order and removes the front share.
 */
package com.alnodex.common.util.collection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A least-frequently-used cache. Each entry counts the reads through get. When a put finds the
 * cache full, the evictionFactor share of the entries with the fewest reads (older entries first
 * among equal counts) is dropped at once, at least one entry. An entry older than
 * expirationMillis is dropped when get meets it; a value of 0 or less never expires. Not
 * synchronized: callers hold their own lock.
 */
public class LFUCache<K, V> {

    private static final class Entry<V> {
        private final V value;
        private final long created;
        /**
         * Taken from counter, which rises with every put, so a key that is put again becomes
         * younger than before.
         */
        private final long order;
        /**
         * Counts reads through get only; it restarts at 0 when the key is put again.
         */
        private long hits;

        private Entry(V value, long created, long order) {
            this.value = value;
            this.created = created;
            this.order = order;
        }
    }

    private final int maxSize;
    private final float evictionFactor;
    private final long expirationMillis;
    private final Map<K, Entry<V>> entries = new HashMap<>();
    /**
     * Never reset, not even by clear, so order values stay unique for the cache's whole life.
     */
    private long counter;

    public LFUCache(int maxSize, float evictionFactor, long expirationMillis) {
        if (maxSize < 1) {
            throw new IllegalArgumentException("maxSize must be positive");
        }
        this.maxSize = maxSize;
        // evictionFactor and expirationMillis are not checked; evict shows how they act.
        this.evictionFactor = evictionFactor;
        this.expirationMillis = expirationMillis;
    }

    /**
     * The value, counting one read, or null when absent or expired.
     */
    public V get(K key) {
        final Entry<V> entry = entries.get(key);
        if (entry == null) {
            return null;
        }
        // An expired entry is removed on its first read and counts as absent.
        if (isExpired(entry, System.currentTimeMillis())) {
            entries.remove(key);
            return null;
        }
        entry.hits++;
        return entry.value;
    }

    /**
     * The value without counting a read or checking expiry.
     */
    public V getWithoutCheck(K key) {
        // May return a value that has expired, and leaves the read count unchanged.
        final Entry<V> entry = entries.get(key);
        return entry == null ? null : entry.value;
    }

    /**
     * Stores the value with a read count of 0, replacing any value of the key.
     */
    public void put(K key, V value) {
        // Replacing an existing key never evicts, even when the cache is full.
        if (!entries.containsKey(key) && entries.size() >= maxSize) {
            evict();
        }
        // A new Entry is made even for an existing key, so its reads and its age restart.
        entries.put(key, new Entry<>(value, System.currentTimeMillis(), counter++));
    }

    public V remove(K key) {
        final Entry<V> entry = entries.remove(key);
        return entry == null ? null : entry.value;
    }

    public boolean containsKey(K key) {
        return entries.containsKey(key);
    }

    public void clear() {
        entries.clear();
    }

    public int size() {
        return entries.size();
    }

    /**
     * A copy of the keys, so the cache may be changed while it is walked.
     */
    public Set<K> keySet() {
        // Iteration order follows the HashMap and is not defined.
        return new LinkedHashSet<>(entries.keySet());
    }

    private boolean isExpired(Entry<V> entry, long now) {
        return expirationMillis > 0 && now - entry.created > expirationMillis;
    }

    private void evict() {
        final long now = System.currentTimeMillis();
        // Expired entries go first.
        entries.values().removeIf(entry -> isExpired(entry, now));
        // Expiry freed enough room for the new key, so no live entry is dropped.
        if (entries.size() < maxSize) {
            return;
        }
        final List<Map.Entry<K, Entry<V>>> sorted = new ArrayList<>(entries.entrySet());
        Collections.sort(sorted, new Comparator<Map.Entry<K, Entry<V>>>() {
            @Override
            public int compare(Map.Entry<K, Entry<V>> e1, Map.Entry<K, Entry<V>> e2) {
                // Fewest reads first, then the lowest order, the oldest put, first.
                final int byHits = Long.compare(e1.getValue().hits, e2.getValue().hits);
                return byHits != 0 ? byHits : Long.compare(e1.getValue().order, e2.getValue().order);
            }
        });
        // Example: maxSize 10 with factor 0.25 gives (int) 2.5 = 2 entries; a factor of 0 still
        // evicts one, and a factor of 1 or more empties the cache.
        final int toEvict = Math.max(1, (int) (maxSize * evictionFactor));
        for (int i = 0; i < toEvict && i < sorted.size(); i++) {
            entries.remove(sorted.get(i).getKey());
        }
    }
}
