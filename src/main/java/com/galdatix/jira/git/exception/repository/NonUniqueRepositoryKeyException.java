/*
 * Reports a repository key that is already taken. The key is HTML-escaped into the message, and
 * the advice key is fixed.
 */
package com.galdatix.jira.git.exception.repository;

import com.galdatix.jira.git.exception.GitPluginException;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringEscapeUtils;

public class NonUniqueRepositoryKeyException extends GitPluginException {
    private String key;

    public NonUniqueRepositoryKeyException(String key) {
        this.key = key;
    }

    /**
     * This form also passes an underlying exception to the base constructor; the message and
     * advice text stay the same either way.
     */
    public NonUniqueRepositoryKeyException(String key, Exception e) {
        super(e);
        this.key = key;
    }

    @Override
    public String getMessage() {
        return getText("git.error.repository.key.is.not.unique", StringEscapeUtils.escapeHtml(key));
    }

    @Override
    @Nonnull
    protected String getAdviceKey() {
        return "git.error.non.unique.key.advice";
    }
}
