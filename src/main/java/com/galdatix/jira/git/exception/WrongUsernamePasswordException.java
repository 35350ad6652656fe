/*
 * Reports rejected credentials with a fixed localized message and advice key, and holds no fields.
 */
package com.galdatix.jira.git.exception;

public class WrongUsernamePasswordException extends GitPluginException {

    @Override
    public String getMessage() {
        return getText("git.error.wrong.username.password");
    }

    @Override
    protected String getAdviceKey() {
        return "git.error.wrong.username.password.advice";
    }
}
