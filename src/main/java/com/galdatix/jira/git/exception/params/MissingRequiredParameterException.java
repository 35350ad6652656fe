/*
 * Reports that a required parameter is absent, with the parameter name inserted into the
 * translated message and a fixed advice key.
 */
package com.galdatix.jira.git.exception.params;

import com.galdatix.jira.git.exception.GitPluginException;

import javax.annotation.Nonnull;

public class MissingRequiredParameterException extends GitPluginException {
    private String parameter;

    public MissingRequiredParameterException(String parameter) {
        this.parameter = parameter;
    }

    /**
     * Builds a variant whose message comes from a key chosen by the caller. The placeholder name
     * "any" is never shown, because the anonymous subclass replaces getMessage.
     */
    public static MissingRequiredParameterException generateWithMessage(String customMessageKey) {
        return new MissingRequiredParameterException("any") {
            @Override
            public String getMessage() {
                return getText(customMessageKey);
            }
        };
    }
    @Override
    public String getMessage() {
        return getText("git.error.missing.required.param", parameter);
    }

    @Override
    @Nonnull
    protected String getAdviceKey() {
        return "git.error.missing.required.param.advice";
    }
}
