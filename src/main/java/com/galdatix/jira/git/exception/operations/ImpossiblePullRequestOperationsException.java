/*
 * Reports that pull request operations cannot be performed. It returns HTTP 500 with
 * caller-supplied advice text, plus operation status data that callers can read back.
 */
package com.galdatix.jira.git.exception.operations;

import com.galdatix.jira.git.comments.OperationsStatusData;
import com.galdatix.jira.git.exception.GitPluginException;

import javax.annotation.Nonnull;
import javax.ws.rs.core.Response;

public class ImpossiblePullRequestOperationsException extends GitPluginException {
    private final String advice;

    private final OperationsStatusData status;

    public ImpossiblePullRequestOperationsException(String message, OperationsStatusData status) {
        // This check only runs when the JVM has assertions enabled (-ea).
        assert message != null;

        this.advice = message;
        this.status = status;
    }

    @Override
    public String getMessage() {
        // The message is always null; the explanatory text is carried by getAdvice instead.
        return null;
    }

    @Nonnull
    @Override
    public String getAdvice() {
        return this.advice;
    }

    public OperationsStatusData getOperationsStatus() {
        return this.status;
    }

    @Override
    public Response.Status getStatus() {
        return Response.Status.INTERNAL_SERVER_ERROR;
    }
}
