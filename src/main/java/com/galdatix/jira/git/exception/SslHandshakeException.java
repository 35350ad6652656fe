/*
 * HTTP connection failure narrowed to an SSL handshake: same cause wrapping and status as its
 * parent, but its own message and advice keys.
 */
package com.galdatix.jira.git.exception;

import javax.annotation.Nonnull;

public class SslHandshakeException extends HttpConnectionException {

    public SslHandshakeException(Exception root) {
        super(root);
    }

    @Override
    public String getMessage() {
        return getText("git.error.http.ssl.connection");
    }

    @Nonnull
    @Override
    protected String getAdviceKey() {
        return "git.error.http.ssl.connection.advice";
    }

}
