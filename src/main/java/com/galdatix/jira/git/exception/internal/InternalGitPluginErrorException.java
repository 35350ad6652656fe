/*
 * Reports an internal plugin failure as HTTP 500. The message is the generic operation text, and
 * the raw error string becomes the advice.
 */
package com.galdatix.jira.git.exception.internal;

import com.galdatix.jira.git.exception.GitPluginException;

import javax.annotation.Nonnull;
import javax.ws.rs.core.Response;

public class InternalGitPluginErrorException extends GitPluginException {
    private final String errorMsg;

    public InternalGitPluginErrorException(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    @Override
    public String getMessage() {
        return getText("git.error.operation");
    }

    @Nonnull
    @Override
    public String getAdvice() {
        // Returned as is, with no lookup or escaping, so the constructor argument should be
        // readable text rather than a key.
        return this.errorMsg;
    }

    @Override
    public Response.Status getStatus() {
        return Response.Status.INTERNAL_SERVER_ERROR;
    }
}
