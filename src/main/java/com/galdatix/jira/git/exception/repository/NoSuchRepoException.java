/*
 * Reports an unknown repository id with a fixed advice key. The int is stored as its decimal
 * string at construction, so id 15 appears as "15" in the message.
 */
package com.galdatix.jira.git.exception.repository;

import com.galdatix.jira.git.exception.GitPluginException;

import javax.annotation.Nonnull;

public class NoSuchRepoException extends GitPluginException {
    private String repoId;

    public NoSuchRepoException(int repoId) {
        this.repoId = Integer.toString(repoId);
    }

    @Override
    public String getMessage() {
        return getText("git.error.invalid.repository.id", repoId);
    }

    @Override
    @Nonnull
    protected String getAdviceKey() {
        return "git.error.invalid.repository.id.advice.web";
    }
}
