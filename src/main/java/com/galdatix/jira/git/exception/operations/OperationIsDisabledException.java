/*
 * Reports a disabled operation. The constructor text becomes the advice, which is returned
 * unchanged, while the message is always null.
 */
package com.galdatix.jira.git.exception.operations;

import com.galdatix.jira.git.exception.GitPluginException;

import javax.annotation.Nonnull;

public class OperationIsDisabledException extends GitPluginException {
    private final String advice;

    public OperationIsDisabledException(String message) {
        // This check only runs when assertions are enabled.
        assert message != null;

        this.advice = message;
    }

    @Override
    public String getMessage() {
        return null;
    }

    @Nonnull
    @Override
    public String getAdvice() {
        return this.advice;
    }

}
