/*
 * Wraps a failure reaching a server over HTTP, keeping the root exception as cause while reporting
 * a localized message and advice with the default 400 status.
 */
package com.galdatix.jira.git.exception;

import javax.annotation.Nonnull;

public class HttpConnectionException extends GitPluginException {

    public HttpConnectionException(Exception root) {
        super(root);
    }

    @Override
    public String getMessage() {
        return getText("git.error.http.connection.v2");
    }

    @Nonnull
    @Override
    protected String getAdviceKey() {
        return "git.error.http.connection.v2.advice";
    }

}
