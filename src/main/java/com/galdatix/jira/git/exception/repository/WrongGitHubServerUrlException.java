/*
 * Reports a wrong GitHub server URL and keeps the cause. getMessage returns null instead of
 * translated text, so the fixed advice key is the only wording.
 */
package com.galdatix.jira.git.exception.repository;

import com.galdatix.jira.git.exception.GitPluginException;

import javax.annotation.Nonnull;

public class WrongGitHubServerUrlException extends GitPluginException {

    public WrongGitHubServerUrlException(Throwable cause) {
        super(cause);
    }

    @Override
    public String getMessage() {
        return null;
    }

    @Override
    @Nonnull
    protected String getAdviceKey() {
        return "git.errors.external-service.github.wrong-host-url.advice";
    }
}
