/*
 * Reports that a repository is not active. Message and advice come from fixed keys, and the class
 * has no state of its own.
 */
package com.galdatix.jira.git.exception.repository;

import com.galdatix.jira.git.exception.GitPluginException;

import javax.annotation.Nonnull;

public class RepositoryIsNotActiveException extends GitPluginException {

    @Override
    public String getMessage() {
        return getText("git.error.repository.is.not.active");
    }

    @Override
    @Nonnull
    protected String getAdviceKey() {
        return "git.error.repository.is.not.active.advice";
    }
}
