/*
 * Reports a configuration import failure whose advice is finished text rather than a key. The
 * title matches the key-based import exception, so only the advice differs between the two.
 */
package com.galdatix.jira.git.exception.params;

import com.galdatix.jira.git.exception.GitPluginException;

import javax.annotation.Nonnull;

public class ConfigurationImportMessageException extends GitPluginException {
    private final String advice;

    public ConfigurationImportMessageException(String advice) {
        this.advice = advice;
    }

    @Override
    public String getMessage() {
        return getText("git.import.error.title");
    }

    @Nonnull
    @Override
    public String getAdvice() {
        return advice;
    }
}
