/*
 * Reports rejected credentials and keeps the underlying exception as its cause. Message and advice
 * come from fixed keys, and the status is overridden to HTTP 401 Unauthorized instead of the base
 * class's status.
 */
package com.galdatix.jira.git.exception.params;

import com.galdatix.jira.git.exception.GitPluginException;

import javax.annotation.Nonnull;
import javax.ws.rs.core.Response;

public class WrongUsernamePasswordException extends GitPluginException {

    public WrongUsernamePasswordException(Exception cause) {
        super(cause);
    }

    @Override
    public String getMessage() {
        return getText("git.error.wrong.username.password");
    }

    @Override
    @Nonnull
    protected String getAdviceKey() {
        return "git.error.wrong.username.password.advice";
    }

    @Override
    public Response.Status getStatus() {
        return Response.Status.UNAUTHORIZED;
    }
}
