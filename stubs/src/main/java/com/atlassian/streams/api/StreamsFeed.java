// Stand-in for com.atlassian.streams.api.StreamsFeed: a titled list of activity entries.
package com.atlassian.streams.api;

import com.atlassian.streams.api.common.Option;

public class StreamsFeed {
    private final String title;
    private final Iterable<StreamsEntry> entries;
    private final Option<Integer> maxResults;

    public StreamsFeed(String title, Iterable<StreamsEntry> entries, Option<Integer> maxResults) {
        this.title = title;
        this.entries = entries;
        this.maxResults = maxResults;
    }

    public String getTitle() {
        return title;
    }

    public Iterable<StreamsEntry> getEntries() {
        return entries;
    }

    public Option<Integer> getMaxResults() {
        return maxResults;
    }
}
