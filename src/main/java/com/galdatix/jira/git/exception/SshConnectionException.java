/*
 * Wraps a failed SSH connection as its cause and reports a fixed localized message and advice,
 * with the default 400 status.
 */
package com.galdatix.jira.git.exception;

import javax.annotation.Nonnull;

public class SshConnectionException extends GitPluginException {

    public SshConnectionException(Exception root) {
        super(root);
    }

    @Override
    public String getMessage() {
        return getText("git.error.ssh.connection");
    }

    @Nonnull
    @Override
    protected String getAdviceKey() {
        return "git.error.ssh.connection.advice";
    }

}
