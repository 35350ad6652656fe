/*
 * Signals a failed configuration import. The message is always the shared import-error title, and
 * the advice key passed in by the thrower selects the explanation.
 */
package com.galdatix.jira.git.exception.params;

import com.galdatix.jira.git.exception.GitPluginException;

import javax.annotation.Nonnull;

public class ConfigurationImportException extends GitPluginException {
    private final String adviceKey;

    public ConfigurationImportException(String adviceKey) {
        this.adviceKey = adviceKey;
    }

    @Override
    public String getMessage() {
        return getText("git.import.error.title");
    }

    @Override
    @Nonnull
    protected String getAdviceKey() {
        return adviceKey;
    }
}
