/*
 * Reports an invalid path under a fixed title. The advice can either be supplied by the thrower or
 * be built from the root.
 */
package com.galdatix.jira.git.exception.repository;

import com.galdatix.jira.git.exception.GitPluginException;

import javax.annotation.Nonnull;

public class InvalidRootException extends GitPluginException {

    private String root;
    private String message;


    public InvalidRootException(String root, String message) {
        this.message = message;
        this.root = root;
    }


    @Override
    public String getMessage() {
        return getText("git.errors.path.is.invalid");
    }

    @Nonnull
    @Override
    public String getAdvice() {
        // A non-null message always wins. Only when it is null is the translated path advice
        // built, so ("/x", null) yields that advice naming "/x".
        return null == message ? getText("git.errors.path.is.invalid.advice", root) : message;
    }
}
