/*
 * Reports a wrong GitLab server URL and can only be built from a FileNotFoundException, which it
 * keeps as its cause. getMessage returns null, leaving the advice key as the only translated text.
 */
package com.galdatix.jira.git.exception.repository;

import com.galdatix.jira.git.exception.GitPluginException;

import java.io.FileNotFoundException;

import javax.annotation.Nonnull;

public class WrongGitLabServerUrlException extends GitPluginException {

    public WrongGitLabServerUrlException(FileNotFoundException cause) {
        super(cause);
    }

    @Override
    public String getMessage() {
        return null;
    }

    @Override
    @Nonnull
    protected String getAdviceKey() {
        return "git.errors.external-service.gitlab.wrong-host-url.advice";
    }
}
