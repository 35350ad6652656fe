/*
 * Reports an origin that is not accepted, with message and advice taken from fixed keys.
 */
package com.galdatix.jira.git.exception.repository;

import com.galdatix.jira.git.exception.GitPluginException;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringEscapeUtils;

public class InvalidOriginException extends GitPluginException {
    private String origin;

    /**
     * The cause is optional; both forms give the same message and advice, with origin inserted
     * HTML-escaped.
     */
    public InvalidOriginException(String origin) {
        this.origin = origin;
    }

    /**
     * This form also hands the underlying exception to the base constructor; the message and
     * advice text are unchanged.
     */
    public InvalidOriginException(String origin, Exception e) {
        super(e);
        this.origin = origin;
    }

    @Override
    public String getMessage() {
        // escapeHtml converts characters such as & and < into entities, so "x&y" is inserted as
        // "x&amp;y".
        return getText("git.error.invalid.origin", StringEscapeUtils.escapeHtml(origin));
    }

    @Override
    @Nonnull
    protected String getAdviceKey() {
        return "git.error.invalid.origin.advice";
    }
}
