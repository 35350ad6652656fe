/*
 * Reports an invalid hosted-repository key under the shared update-repository title. The advice is
 * translated text with the key inserted as given, without HTML escaping.
 */
package com.galdatix.jira.git.exception.repository;

import com.galdatix.jira.git.exception.GitPluginException;

import javax.annotation.Nonnull;

public class InvalidRepositoryKeyException extends GitPluginException {
    private final String repositoryKey;

    public InvalidRepositoryKeyException(String repositoryKey) {
        this.repositoryKey = repositoryKey;
    }

    @Override
    public String getMessage() {
        return getText("git.update-repository.error.title");
    }

    @Nonnull
    @Override
    public String getAdvice() {
        return getText("git.hosted.repository.key.is.not.valid", repositoryKey);
    }
}
