/*
 * GitLab variant of the not-initialised-properties error; it keeps the parent's message and
 * returns a GitLab advice key.
 */
package com.galdatix.jira.git.exception.operations;

import javax.annotation.Nonnull;

public class GitLabPropertiesNotInitializedException extends ExternalRepoPropertiesNotInitializedException {

    @Nonnull
    @Override
    protected String getAdviceKey() {
        return "git.errors.external-service.gitlab.wait-for-reindex.advice";
    }
}
