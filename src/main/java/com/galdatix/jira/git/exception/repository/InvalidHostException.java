/*
 * Reports an invalid host for the given origin and keeps the causing exception. The origin is
 * inserted into the message, and the advice key is fixed.
 */
package com.galdatix.jira.git.exception.repository;

import com.galdatix.jira.git.exception.GitPluginException;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringEscapeUtils;

public class InvalidHostException extends GitPluginException {
    private String origin;

    public InvalidHostException(String origin, Exception cause) {
        super(cause);
        this.origin = origin;
    }

    @Override
    public String getMessage() {
        // escapeHtml turns markup characters into entities and returns null for a null origin.
        return getText("git.error.invalid.host", StringEscapeUtils.escapeHtml(origin));
    }

    @Override
    @Nonnull
    protected String getAdviceKey() {
        return "git.error.invalid.host.advice";
    }
}
