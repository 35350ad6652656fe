package com.galdatix.jira.git.exception.operations;

import com.galdatix.jira.git.exception.GitPluginException;

import javax.annotation.Nonnull;

/**
 * Thrown when the request is failed because the external repository properties are not initialised yet.
 */
public class ExternalRepoPropertiesNotInitializedException extends GitPluginException {

    @Override
    public String getMessage() {
        return getText("git.errors.external-service.wait-for-reindex");
    }

    /**
     * The default is the GitLab advice key; the GitHub subclass overrides it, and the GitLab one
     * returns the same key.
     */
    @Nonnull
    @Override
    protected String getAdviceKey() {
        return "git.errors.external-service.gitlab.wait-for-reindex.advice";
    }

}
