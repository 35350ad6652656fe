/*
 * Signals that GitLab properties are not initialized yet. getMessage always uses one fixed key, so
 * a wrapped exception's text never appears in the message, and no advice key is given.
 */
package com.galdatix.jira.git.exception;

public class GitLabPropertiesNotInitializedException extends GitPluginException {

    public GitLabPropertiesNotInitializedException() {
    }

    public GitLabPropertiesNotInitializedException(Exception e) {
        super(e);
    }

    @Override
    public String getMessage() {
        return getText("git.errors.external-service.gitlab.wait-for-reindex");
    }

    @Override
    protected String getAdviceKey() {
        return null;
    }

}
