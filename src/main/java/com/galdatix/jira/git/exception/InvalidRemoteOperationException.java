/*
 * InvalidOriginException variant for a failed remote operation: the message comes unchanged from
 * the parent, advice is looked up from a fixed key, and the status is 400 Bad Request.
 */
package com.galdatix.jira.git.exception;

import com.galdatix.jira.git.exception.repository.InvalidOriginException;

import javax.annotation.Nonnull;
import javax.ws.rs.core.Response;

public class InvalidRemoteOperationException extends InvalidOriginException {

    public InvalidRemoteOperationException(String origin, Exception rootEx) {
        super(origin, rootEx);
    }

    @Override
    public String getMessage() {
        return super.getMessage();
    }

    @Nonnull
    @Override
    public String getAdvice() {
        // getAdvice is overridden directly, so for this type the advice text does not pass through
        // getAdviceKey.
        return getText("git.error.invalid.remote.advice");
    }

    @Override
    public Response.Status getStatus() {
        return Response.Status.BAD_REQUEST;
    }
}
