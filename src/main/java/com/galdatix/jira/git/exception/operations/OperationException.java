/*
 * Generic operation failure whose message comes from the superclass, built from the constructor
 * string, paired with a fixed generic advice key.
 */
package com.galdatix.jira.git.exception.operations;

import com.galdatix.jira.git.exception.GitPluginException;

import javax.annotation.Nonnull;

public class OperationException extends GitPluginException {
    public OperationException(String s) {
        super(s);
    }

    @Override
    public String getMessage() {
        return super.getMessage();
    }

    @Nonnull
    @Override
    protected String getAdviceKey() {
        return "git.error.operation.advice";
    }
}
