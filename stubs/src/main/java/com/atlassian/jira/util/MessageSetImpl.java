// Stand-in for Jira's MessageSetImpl: a MessageSet kept in memory, in insertion order.
package com.atlassian.jira.util;

import java.util.LinkedHashSet;
import java.util.Set;

public class MessageSetImpl implements MessageSet {

    private final Set<String> errors = new LinkedHashSet<String>();
    private final Set<String> warnings = new LinkedHashSet<String>();

    public MessageSetImpl() {
    }

    @Override
    public void addErrorMessage(String message) {
        errors.add(message);
    }

    @Override
    public void addWarningMessage(String message) {
        warnings.add(message);
    }

    @Override
    public void addMessageSet(MessageSet other) {
        if (other != null) {
            errors.addAll(other.getErrorMessages());
            warnings.addAll(other.getWarningMessages());
        }
    }

    @Override
    public Set<String> getErrorMessages() {
        return errors;
    }

    @Override
    public Set<String> getWarningMessages() {
        return warnings;
    }

    @Override
    public boolean hasAnyErrors() {
        return !errors.isEmpty();
    }

    @Override
    public boolean hasAnyWarnings() {
        return !warnings.isEmpty();
    }

    @Override
    public boolean hasAnyMessages() {
        return hasAnyErrors() || hasAnyWarnings();
    }

    @Override
    public String toString() {
        return "errors=" + errors + ", warnings=" + warnings;
    }
}
