/*
 * Access-denied error for commit issue changes. It supplies its own advice key and reports HTTP
 * 403 Forbidden instead of the parent's status.
 */
package com.galdatix.jira.git.exception.operations;

import com.galdatix.jira.git.exception.AccessDeniedException;

import javax.annotation.Nonnull;
import javax.ws.rs.core.Response;

public class AccessDeniedForCommitIssueChangeException extends AccessDeniedException {

    @Nonnull
    @Override
    protected String getAdviceKey() {
        return "bbb.gp.codereview.commit-issue-change-str.error.permissions-denied";
    }

    @Override
    public Response.Status getStatus() {
        return Response.Status.FORBIDDEN;
    }
}
