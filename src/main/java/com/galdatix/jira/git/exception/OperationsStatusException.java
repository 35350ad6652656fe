/*
 * Carries an operations status object alongside the message, so a catcher can read the status
 * through getOperationsStatus; no advice key is given.
 */
package com.galdatix.jira.git.exception;

import com.galdatix.jira.git.comments.OperationsStatusData;

public class OperationsStatusException extends GitPluginException {

    private final OperationsStatusData status;

    public OperationsStatusException(String message, OperationsStatusData status) {
        super(message);
        this.status = status;
    }

    @Override
    protected String getAdviceKey() {
        return null;
    }

    public OperationsStatusData getOperationsStatus() {
        return status;
    }
}
