/*
 * Reports a parameter with an unacceptable value under the shared wrong-value title, with the
 * advice built from a key named by the thrower.
 */
package com.galdatix.jira.git.exception.params;

import com.galdatix.jira.git.exception.GitPluginException;

import javax.annotation.Nonnull;

public class WrongParameterValueException extends GitPluginException {
    private final String whatsWrongTextKey;
    private final String[] textI18nParams;

    public WrongParameterValueException(String whatsWrongTextKey) {
        this.whatsWrongTextKey = whatsWrongTextKey;
        textI18nParams = new String[0];
    }

    /**
     * Called with no varargs, this behaves like the one-argument form, since textI18nParams is
     * then an empty array.
     */
    public WrongParameterValueException(String whatsWrongTextKey, String... textI18nParams) {
        this.whatsWrongTextKey = whatsWrongTextKey;
        this.textI18nParams = textI18nParams;
    }

    @Override
    public String getMessage() {
        return getText("git.error.wrong-parameter-value.title");
    }

    @Override
    @Nonnull
    protected String getAdviceKey() {
        // An empty params array returns the key itself; otherwise the key is translated with only
        // the first parameter, so ("k", "a", "b") ignores "b".
        return (textI18nParams.length == 0) ?
            whatsWrongTextKey : getText(whatsWrongTextKey, textI18nParams[0]);
    }
}
