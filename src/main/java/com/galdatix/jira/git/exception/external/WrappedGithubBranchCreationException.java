/*
 * Branch-creation failure for GitHub, keeping the base branch name.
 */
package com.galdatix.jira.git.exception.external;

import javax.annotation.Nonnull;

public class WrappedGithubBranchCreationException extends BranchCreationException {

    public WrappedGithubBranchCreationException(@Nonnull Throwable ex, String baseBranch) {
        super(ex, baseBranch);
    }

    @Override
    @Nonnull
    protected String getAdviceKey() {
        return "git.errors.external-service.github.cant-create-branch";
    }
}
