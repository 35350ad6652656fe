/*
 * Reports a rejected repository property under the shared update-repository title. The thrower
 * supplies the advice key, and getAdviceKey is widened here from protected to public.
 */
package com.galdatix.jira.git.exception.repository;

import com.galdatix.jira.git.exception.GitPluginException;

import javax.annotation.Nonnull;

public class BadRepositoryPropertyException extends GitPluginException {
    private final String adviceKey;

    public BadRepositoryPropertyException(String adviceKey) {
        this.adviceKey = adviceKey;
    }

    @Override
    public String getMessage() {
        return getText("git.update-repository.error.title");
    }

    @Override
    @Nonnull
    public String getAdviceKey() {
        return adviceKey;
    }
}
