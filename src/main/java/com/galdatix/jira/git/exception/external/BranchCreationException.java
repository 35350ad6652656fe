/*
 * Wraps a branch-creation failure and keeps the base branch name for callers to read back.
 */
package com.galdatix.jira.git.exception.external;

import javax.annotation.Nonnull;

public class BranchCreationException extends WrappedIntegrationAPIException {
    private final String baseBranch;

    public BranchCreationException(@Nonnull Throwable ex, String baseBranch) {
        // The one-argument parent constructor sets the advice key to the cause's toString(),
        // unless a subclass overrides getAdviceKey.
        super(ex);
        this.baseBranch = baseBranch;
    }

    public String getBaseBranch() {
        return this.baseBranch;
    }
}
