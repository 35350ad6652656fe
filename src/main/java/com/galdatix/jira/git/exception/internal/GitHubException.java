/*
 * An IOException that carries GitHub error text and a status code. getMessage returns the stored
 * text, because nothing is passed to the superclass.
 */
package com.galdatix.jira.git.exception.internal;

import java.io.IOException;

public class GitHubException extends IOException {

    private final String externalErrors;

    private final int statusCode;

    public GitHubException(String externalErrors, int respoceCoderor) {
        this.externalErrors = externalErrors;
        this.statusCode = respoceCoderor;
    }

    @Override
    public String getMessage() {
        return this.externalErrors;
    }

}
