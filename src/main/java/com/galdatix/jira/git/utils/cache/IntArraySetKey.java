/*
 * Turns a collection of integers into a sorted int array with a precomputed hash, so collections
 * with the same elements in any order make equal map keys; null elements are stored as -1.
 */
package com.galdatix.jira.git.utils.cache;

import java.util.Arrays;
import java.util.Collection;

public class IntArraySetKey {

    private final int[] arr;
    private final int hashCode;

    public IntArraySetKey(Collection<Integer> source) {
        arr = new int[source.size()];
        int i = 0;
        for (Integer in: source) {
            arr[i] = in == null ? -1 : in.intValue();
            ++i;
        }
        // Sorting removes order: {3,1} and {1,3} both become [1,3]. Duplicates stay, so {1,1} and
        // {1} are different keys.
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

        IntArraySetKey that = (IntArraySetKey) o;

        if (hashCode != that.hashCode)
            return false;

        return Arrays.equals(arr, that.arr);
    }

    public boolean contains(Integer in) {
        return Arrays.binarySearch(arr, in == null ? -1 : in.intValue()) >= 0;
    }
}
