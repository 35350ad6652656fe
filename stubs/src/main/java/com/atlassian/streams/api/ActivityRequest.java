// Stand-in for com.atlassian.streams.api.ActivityRequest: what an activity feed is asked for: size and filters.
package com.atlassian.streams.api;

import com.atlassian.streams.api.common.Pair;
import com.google.common.collect.Multimap;

/**
 * The library's ActivityRequest has more getters, such as getContextUri().
 */
public interface ActivityRequest {
    int getMaxResults();

    /** Standard filters (project "key", issue key, user ...) by filter key. */
    Multimap<String, Pair<StreamsFilterType.Operator, Iterable<String>>> getStandardFilters();

    /** This provider's own filters (e.g. "activity") by filter key. */
    Multimap<String, Pair<StreamsFilterType.Operator, Iterable<String>>> getProviderFilters();
}
