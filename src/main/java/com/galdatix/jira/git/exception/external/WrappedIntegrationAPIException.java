/*
 * Base class for failures reported by external services. It keeps the cause and its message,
 * always shows a fixed title, and reports 503 Service Unavailable.
 */
package com.galdatix.jira.git.exception.external;

import com.galdatix.jira.git.exception.GitPluginException;

import javax.annotation.Nonnull;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;

public class WrappedIntegrationAPIException extends GitPluginException {
    private final String advice;

    public WrappedIntegrationAPIException(@Nonnull Throwable ex) {
        // Throwable's default toString() includes at least the class name, so it is not empty and
        // the fallback below is not used on this path.
        this(ex, ex.toString());
    }

    public WrappedIntegrationAPIException(@Nonnull Throwable ex, String advice) {
        super(ex.getMessage(), ex);
        // A null or empty advice, as in new WrappedIntegrationAPIException(ex, ""), falls back to
        // the generic "git.error.operation" key.
        this.advice = StringUtils.isEmpty(advice) ? "git.error.operation" : advice;
    }

    @Override
    public String getMessage() {
        return getText("git.errors.external-service.title");
    }

    @Nonnull
    @Override
    protected String getAdviceKey() {
        return this.advice;
    }

    @Override
    public Response.Status getStatus() {
        return Response.Status.SERVICE_UNAVAILABLE;
    }
}
