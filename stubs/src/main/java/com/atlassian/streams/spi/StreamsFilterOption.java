// Stand-in for com.atlassian.streams.spi.StreamsFilterOption: an extra filter a provider offers.
package com.atlassian.streams.spi;

public interface StreamsFilterOption {
    String getKey();

    String getDisplayName();
}
