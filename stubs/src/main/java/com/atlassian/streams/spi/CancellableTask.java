// Stand-in for com.atlassian.streams.spi.CancellableTask: a feed-building task that can be cancelled.
package com.atlassian.streams.spi;

import java.util.concurrent.Callable;

public interface CancellableTask<T> extends Callable<T> {
    Result cancel();

    enum Result {
        CANCELLED,
        CANNOT_CANCEL
    }
}
