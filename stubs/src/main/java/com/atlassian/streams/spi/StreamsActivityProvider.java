// Stand-in for com.atlassian.streams.spi.StreamsActivityProvider: an add-on's source of activity entries.
package com.atlassian.streams.spi;

import com.atlassian.streams.api.ActivityRequest;
import com.atlassian.streams.api.StreamsException;
import com.atlassian.streams.api.StreamsFeed;

public interface StreamsActivityProvider {
    CancellableTask<StreamsFeed> getActivityFeed(ActivityRequest activityRequest) throws StreamsException;
}
