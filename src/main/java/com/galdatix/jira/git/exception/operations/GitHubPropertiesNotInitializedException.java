/*
 * GitHub variant of the not-initialised-properties error; it keeps the parent's message and swaps
 * in a GitHub advice key.
 */
package com.galdatix.jira.git.exception.operations;

import javax.annotation.Nonnull;

public class GitHubPropertiesNotInitializedException extends ExternalRepoPropertiesNotInitializedException {

    @Nonnull
    @Override
    protected String getAdviceKey() {
        return "git.errors.external-service.github.wait-for-reindex.advice";
    }
}
