// Stand-in for com.atlassian.streams.api.StreamsFilterType: filter types and their operators.
package com.atlassian.streams.api;

public final class StreamsFilterType {
    private StreamsFilterType() {
    }

    /**
     * The library's Operator also has date operators such as BEFORE and AFTER.
     */
    public enum Operator {
        IS,
        NOT
    }
}
