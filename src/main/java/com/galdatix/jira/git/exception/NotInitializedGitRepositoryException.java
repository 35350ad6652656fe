/*
 * Signals an uninitialized Git repository; one key serves as both the message key and the advice
 * key.
 */
package com.galdatix.jira.git.exception;

public class NotInitializedGitRepositoryException extends GitPluginException {

    @Override
    public String getMessage() {
        return getText("git.error.gitrepository.is.not.initialized");
    }

    @Override
    protected String getAdviceKey() {
        return "git.error.gitrepository.is.not.initialized";
    }

}
