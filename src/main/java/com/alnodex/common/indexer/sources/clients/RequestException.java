/*
 * Exception for a failed API call, keeping the HTTP status code and appending it to the message.
 */
package com.alnodex.common.indexer.sources.clients;

public class RequestException extends Exception {
    private final int statusCode;

    public RequestException(String message, int statusCode) {
        super(message + " (" + statusCode + ")");
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
