// Stand-in for com.atlassian.streams.spi.Filters: reads the values of a request's filters.
package com.atlassian.streams.spi;

import com.atlassian.streams.api.StreamsFilterType;
import com.atlassian.streams.api.common.Pair;

import java.util.HashSet;
import java.util.Set;

public final class Filters {
    private Filters() {
    }

    /** Every value given with the IS operator; empty for null. */
    public static Set<String> getIsValues(Iterable<Pair<StreamsFilterType.Operator, Iterable<String>>> filters) {
        return values(filters, StreamsFilterType.Operator.IS);
    }

    /** Every value given with the NOT operator; empty for null. */
    public static Set<String> getNotValues(Iterable<Pair<StreamsFilterType.Operator, Iterable<String>>> filters) {
        return values(filters, StreamsFilterType.Operator.NOT);
    }

    private static Set<String> values(Iterable<Pair<StreamsFilterType.Operator, Iterable<String>>> filters, StreamsFilterType.Operator operator) {
        Set<String> result = new HashSet<>();
        if (filters == null) {
            return result;
        }
        for (Pair<StreamsFilterType.Operator, Iterable<String>> filter : filters) {
            if (filter != null && filter.first() == operator && filter.second() != null) {
                for (String value : filter.second()) {
                    result.add(value);
                }
            }
        }
        return result;
    }
}
