/*
 * Signals that a path cannot be read, reporting it in a localized message with its own advice key
 * and the default 400 status.
 */
package com.galdatix.jira.git.exception;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringEscapeUtils;

public class ReadPermissionException extends GitPluginException {

    private String path;

    public ReadPermissionException(String path) {
        super();
        this.path = path;
    }

    @Override
    public String getMessage() {
        // The path is HTML-escaped before insertion, e.g. "a<b" appears as "a&lt;b" in the
        // message.
        return getText("git.error.read.permission", StringEscapeUtils.escapeHtml(path));
    }

    @Nonnull
    @Override
    protected String getAdviceKey() {
        return "git.error.read.permission.advice";
    }

}
