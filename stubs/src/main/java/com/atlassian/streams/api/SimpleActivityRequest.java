// Stand-in for com.atlassian.streams.api.ActivityRequest: a request the host or a test fills in.
package com.atlassian.streams.api;

import com.atlassian.streams.api.common.Pair;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Multimap;

public class SimpleActivityRequest implements ActivityRequest {
    private final int maxResults;
    private final Multimap<String, Pair<StreamsFilterType.Operator, Iterable<String>>> standardFilters = ArrayListMultimap.create();
    private final Multimap<String, Pair<StreamsFilterType.Operator, Iterable<String>>> providerFilters = ArrayListMultimap.create();

    public SimpleActivityRequest(int maxResults) {
        this.maxResults = maxResults;
    }

    public SimpleActivityRequest addStandardFilter(String key, StreamsFilterType.Operator operator, String... values) {
        standardFilters.put(key, Pair.<StreamsFilterType.Operator, Iterable<String>>pair(operator, ImmutableList.copyOf(values)));
        return this;
    }

    public SimpleActivityRequest addProviderFilter(String key, StreamsFilterType.Operator operator, String... values) {
        providerFilters.put(key, Pair.<StreamsFilterType.Operator, Iterable<String>>pair(operator, ImmutableList.copyOf(values)));
        return this;
    }

    @Override
    public int getMaxResults() {
        return maxResults;
    }

    @Override
    public Multimap<String, Pair<StreamsFilterType.Operator, Iterable<String>>> getStandardFilters() {
        return standardFilters;
    }

    @Override
    public Multimap<String, Pair<StreamsFilterType.Operator, Iterable<String>>> getProviderFilters() {
        return providerFilters;
    }
}
