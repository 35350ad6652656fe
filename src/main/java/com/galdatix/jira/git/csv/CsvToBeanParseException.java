/*
 * Carries a CSV parse error: getMessage returns the text for a fixed title key, while the detailed
 * line-specific text passed in is kept and returned as the advice.
 */
package com.galdatix.jira.git.csv;

import com.galdatix.jira.git.exception.GitPluginException;

import javax.annotation.Nonnull;

public class CsvToBeanParseException extends GitPluginException {

    private final String advice;

    public CsvToBeanParseException(String advice) {
        super(advice);
        this.advice = advice;
    }

    @Override
    public String getMessage() {
        return getText("git.import.error.title");
    }

    @Override
    @Nonnull
    public String getAdvice() {
        return advice;
    }
}
