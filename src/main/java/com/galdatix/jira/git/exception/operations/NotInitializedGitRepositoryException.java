/*
 * Reports an uninitialised Git repository; the same key is used both as the translated message and
 * as the advice key.
 */
package com.galdatix.jira.git.exception.operations;

import com.galdatix.jira.git.exception.GitPluginException;

import javax.annotation.Nonnull;

public class NotInitializedGitRepositoryException extends GitPluginException {

	@Override
	public String getMessage() {
		return getText("git.error.gitrepository.is.not.initialized");
	}
	
	@Nonnull
    @Override
    protected String getAdviceKey() {
        return "git.error.gitrepository.is.not.initialized";
    }

}
