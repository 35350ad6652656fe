/*
 * Signals a failed GitLab connection: it keeps the wrapped cause but replaces the cause-derived
 * advice with fixed connection-failure text.
 */
package com.galdatix.jira.git.exception.external;

import javax.annotation.Nonnull;

public class CantConnectToGitLabException extends WrappedGitlabAPIException {
    public CantConnectToGitLabException(@Nonnull Throwable ex) {
        super(ex);
    }

    @Override
    @Nonnull
    public String getAdvice() {
        return this.getText("git.errors.external-service.gitlab.cant-connect");
    }
}
