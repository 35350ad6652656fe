/*
 * Tags an integration API failure as coming from GitLab, with advice taken from the cause.
 */
package com.galdatix.jira.git.exception.external;

import javax.annotation.Nonnull;

public class WrappedGitlabAPIException extends WrappedIntegrationAPIException {
    public WrappedGitlabAPIException(@Nonnull Throwable ex) {
        super(ex);
    }
}
