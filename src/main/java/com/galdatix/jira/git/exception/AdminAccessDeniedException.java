/*
 * Access-denied error whose message says admin privilege is required, keeping the parent's advice
 * and 403 status.
 */
package com.galdatix.jira.git.exception;

public class AdminAccessDeniedException extends AccessDeniedException {

    @Override
    public String getMessage() {
        return getText("git.admin.privilege.required");
    }
}
