// Stand-in for the DVCS connector's CommandsResults: what running a commit's smart-commit commands gave.
package com.atlassian.jira.plugins.dvcs.smartcommits.model;

import java.util.ArrayList;
import java.util.List;

public class CommandsResults {
    private final boolean hasCommands;
    private final List<String> errors = new ArrayList<>();
    private String firstAdvice;

    public CommandsResults(boolean hasCommands) {
        this.hasCommands = hasCommands;
    }

    /** Records an error; the first advice given (a hint how to write the command) is kept. */
    public void addError(String error, String advice) {
        errors.add(error);
        if (firstAdvice == null) {
            firstAdvice = advice;
        }
    }

    public boolean hasCommands() {
        return hasCommands;
    }

    public boolean hasErrors() {
        return !errors.isEmpty();
    }

    public List<String> getAllErrors() {
        return errors;
    }

    public String getFirstAdvice() {
        return firstAdvice;
    }
}
