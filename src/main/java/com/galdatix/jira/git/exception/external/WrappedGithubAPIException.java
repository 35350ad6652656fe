/*
 * Tags an integration API failure as coming from GitHub; both constructors pass straight through,
 * so advice handling is unchanged.
 */
package com.galdatix.jira.git.exception.external;

import javax.annotation.Nonnull;

public class WrappedGithubAPIException extends WrappedIntegrationAPIException {

    public WrappedGithubAPIException(@Nonnull Throwable ex) {
        super(ex);
    }

    public WrappedGithubAPIException(@Nonnull Throwable ex, String advice) {
        super(ex, advice);
    }
}
