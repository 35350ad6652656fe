/*
 * Checked exception for a settings key name that matches no FrontendKey.
 */
package com.galdatix.jira.git.users.frontendsettings;

public class KeyDoesNotExistException extends Exception {
    public KeyDoesNotExistException(String message) {
        super(message);
    }
}
