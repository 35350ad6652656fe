// Stand-in for com.atlassian.streams.spi.CancelledException: a feed-building task noticed it was cancelled.
package com.atlassian.streams.spi;

public class CancelledException extends RuntimeException {
    public CancelledException() {
        super("cancelled");
    }
}
