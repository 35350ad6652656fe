/*
 * Turns a collection of longs into a sorted primitive array with a precomputed hash, so it can
 * serve as a map or cache key that ignores element order. contains and toSet read that array back.
 */
package com.galdatix.jira.git.utils.cache;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Immutable key for an unordered collection of longs, like IntArraySetKey for ints. It is sorted
 * once in the constructor, so {3,1} and {1,3} build equal keys with equal hash codes.
 */
public class LongArraySetKey {

    private final long[] arr;
    private final int hashCode;

    public LongArraySetKey(Collection<Long> source) {
        arr = new long[source.size()];
        int i = 0;
        // Duplicates are kept, so {1,1,3} and {1,3} give different keys.
        for (Long in: source) {
            // A null element is stored as -1, as in IntArraySetKey.
            arr[i] = in == null ? -1L : in.longValue();
            ++i;
        }
        // Sorting makes element order irrelevant to equals and hashCode, and the binarySearch in
        // contains depends on it.
        Arrays.sort(arr);
        hashCode = Arrays.hashCode(arr);
    }

    @Override
    public int hashCode() {
        return hashCode;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        LongArraySetKey that = (LongArraySetKey) o;

        // The cheap hash check runs first; the arrays are compared only when the hashes match.
        if (hashCode != that.hashCode)
            return false;

        return Arrays.equals(arr, that.arr);
    }

    public boolean contains(Long in) {
        return Arrays.binarySearch(arr, in == null ? -1L : in.longValue()) >= 0;
    }

    /**
     * The values as a new modifiable set.
     */
    public Set<Long> toSet() {
        Set<Long> res = new HashSet<Long>(arr.length * 2);
        for (long value : arr) {
            // A null element comes back as -1.
            res.add(value);
        }
        return res;
    }
}
