/*
 * Signals a failed request and keeps its HTTP status code in the message.
 */
package com.galdatix.jira.git.exception;

public class RequestException extends GitPluginException {
    public RequestException(String message, int statusCode) {
        // For example, "Not found" with 404 becomes "Not found (404)".
        super(message + " (" + statusCode + ")");
    }

    @Override
    protected String getAdviceKey() {
        return "git.error.request.exception.advice";
    }
}
