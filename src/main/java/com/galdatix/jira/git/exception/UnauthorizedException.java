/*
 * Authentication failure mapped to HTTP 401, where the constructor's string is used as the advice
 * key and the message stays null because no text reaches the parent.
 */
package com.galdatix.jira.git.exception;

import javax.annotation.Nonnull;
import javax.ws.rs.core.Response;

public class UnauthorizedException extends GitPluginException {

    private final String error;

    public UnauthorizedException(String error) {
        this.error = error;
    }

    @Nonnull
    @Override
    protected String getAdviceKey() {
        return error;
    }

    @Override
    public Response.Status getStatus() {
        return Response.Status.UNAUTHORIZED;
    }
}
