/*
 * Wraps an unexpected exception, reporting the generic operation-error message with HTTP 500
 * Internal Server Error.
 */
package com.galdatix.jira.git.exception;

import javax.annotation.Nonnull;
import javax.ws.rs.core.Response;

public class UnknownErrorException extends GitPluginException {

    public UnknownErrorException(Exception ex) {
        super(ex);
        // ex must not be null: getAdviceKey dereferences the cause, and this assert runs only when
        // assertions are enabled.
        assert ex != null;
    }

    @Override
    public String getMessage() {
        return getText("git.error.operation");
    }

    @Nonnull
    @Override
    protected String getAdviceKey() {
        final Throwable cause = getCause();
        // The key handed to getText is built from the cause, e.g. "java.io.IOException: Broken
        // pipe", rather than taken from a fixed key.
        return String.format("%s: %s", cause.getClass().getCanonicalName(), cause.getMessage());
    }

    @Override
    public Response.Status getStatus() {
        return Response.Status.INTERNAL_SERVER_ERROR;
    }
}
