/*
 * Signals that a path cannot be written, reporting it in a localized message with its own advice
 * key and the default 400 status.
 */
package com.galdatix.jira.git.exception;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringEscapeUtils;

public class WritePermissionException extends GitPluginException {

    private String path;

    public WritePermissionException(String path) {
        super();
        this.path = path;
    }

    @Override
    public String getMessage() {
        // The path is HTML-escaped before insertion, e.g. "x&y" appears as "x&amp;y" in the
        // message.
        return getText("git.error.write.permission", StringEscapeUtils.escapeHtml(path));
    }

    @Nonnull
    @Override
    protected String getAdviceKey() {
        return "git.error.write.permission.advice";
    }

}
