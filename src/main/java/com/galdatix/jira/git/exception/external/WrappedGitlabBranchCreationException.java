/*
 * GitLab branch-creation failure; with no override, its advice key is the cause's toString() text.
 */
package com.galdatix.jira.git.exception.external;

import javax.annotation.Nonnull;

public class WrappedGitlabBranchCreationException extends BranchCreationException {

    public WrappedGitlabBranchCreationException(@Nonnull Throwable ex, String baseBranch) {
        super(ex, baseBranch);
    }
}
