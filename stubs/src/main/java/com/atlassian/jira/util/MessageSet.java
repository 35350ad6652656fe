// Stand-in for Jira's MessageSet: errors and warnings of a JQL validation.
package com.atlassian.jira.util;

import java.util.Set;

public interface MessageSet {

    void addErrorMessage(String message);

    void addWarningMessage(String message);

    void addMessageSet(MessageSet other);

    Set<String> getErrorMessages();

    Set<String> getWarningMessages();

    boolean hasAnyErrors();

    boolean hasAnyWarnings();

    boolean hasAnyMessages();
}
