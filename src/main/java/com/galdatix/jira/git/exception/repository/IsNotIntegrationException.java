/*
 * Reports that a repository is not an integration repository. Message and advice come from fixed
 * keys, and the class has no state of its own.
 */
package com.galdatix.jira.git.exception.repository;

import com.galdatix.jira.git.exception.GitPluginException;

import javax.annotation.Nonnull;

public class IsNotIntegrationException extends GitPluginException {

    @Override
    public String getMessage() {
        return getText("git.error.repository.is.not.integration");
    }

    @Override
    @Nonnull
    protected String getAdviceKey() {
        return "git.error.repository.is.not.integration.advice";
    }
}
