/*
 * Permission failure reported with a localized access-denied message and its own advice key,
 * mapped to HTTP 403 Forbidden.
 */
package com.galdatix.jira.git.exception;

import javax.annotation.Nonnull;
import javax.ws.rs.core.Response;

public class AccessDeniedException extends GitPluginException {

    @Override
    public String getMessage() {
        return getText("git.error.access.denied");
    }

    @Nonnull
    @Override
    protected String getAdviceKey() {
        return "git.error.access.denied.advice";
    }

    @Override
    public Response.Status getStatus() {
        return Response.Status.FORBIDDEN;
    }
}
