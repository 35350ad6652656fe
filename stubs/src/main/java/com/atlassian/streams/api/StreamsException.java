// Stand-in for com.atlassian.streams.api.StreamsException: an activity feed could not be built.
package com.atlassian.streams.api;

public class StreamsException extends RuntimeException {
    public StreamsException(String message) {
        super(message);
    }

    public StreamsException(String message, Throwable cause) {
        super(message, cause);
    }
}
