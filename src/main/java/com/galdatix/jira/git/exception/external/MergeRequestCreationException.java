/*
 * Wraps a failed merge request creation, giving a fixed advice key instead of one taken from the
 * cause.
 */
package com.galdatix.jira.git.exception.external;

import javax.annotation.Nonnull;

public class MergeRequestCreationException extends WrappedGithubAPIException {
    public MergeRequestCreationException(@Nonnull Throwable ex) {
        super(ex, "git.errors.external-service.github.cant-create-merge-request");
    }
}
