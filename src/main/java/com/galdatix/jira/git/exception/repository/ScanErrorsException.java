/*
 * Carries collected scan error text and returns it unchanged as the advice. getMessage is not
 * overridden, so the title comes from the base class.
 */
package com.galdatix.jira.git.exception.repository;

import com.galdatix.jira.git.exception.GitPluginException;

import javax.annotation.Nonnull;

public class ScanErrorsException extends GitPluginException {

    private final String allErrors;

    public ScanErrorsException(String allErrors) {
        this.allErrors = allErrors;
    }

    @Nonnull
    @Override
    public String getAdvice() {
        return allErrors;
    }
}
