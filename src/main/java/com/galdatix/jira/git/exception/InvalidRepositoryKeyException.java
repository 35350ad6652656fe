/*
 * Reports an invalid hosted repository key, with no advice key.
 */
package com.galdatix.jira.git.exception;

public class InvalidRepositoryKeyException extends GitPluginException {

    private final String repositoryKey;

    public InvalidRepositoryKeyException(final String repositoryKey) {
        this.repositoryKey = repositoryKey;
    }

    @Override
    public String getMessage() {
        // The key is passed to getText as is, without the HTML escaping used by the origin-based
        // exceptions.
        return getText("git.hosted.repository.key.is.not.valid", repositoryKey);
    }

    @Override
    protected String getAdviceKey() {
        return null;
    }

}
