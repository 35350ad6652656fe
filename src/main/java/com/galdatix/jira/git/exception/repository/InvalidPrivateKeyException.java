/*
 * Reports a private key that could not be used, with fixed message and advice keys. The JSch form
 * keeps the library failure as its cause; the no-argument form passes none.
 */
package com.galdatix.jira.git.exception.repository;

import com.jcraft.jsch.JSchException;
import com.galdatix.jira.git.exception.GitPluginException;

import javax.annotation.Nonnull;

public class InvalidPrivateKeyException extends GitPluginException {

    public InvalidPrivateKeyException(JSchException cause) {
        super(cause);
    }

    public InvalidPrivateKeyException() {}

    @Override
    public String getMessage() {
        return getText("git.error.invalid.private.key");
    }

    @Override
    @Nonnull
    protected String getAdviceKey() {
        return "git.error.invalid.private.key.advice";
    }
}
