/*
 * Uses the advice text itself as the message: either the supplied message or the translated path
 * advice.
 */
package com.galdatix.jira.git.exception.repository;

public class InvalidRootException2 extends InvalidRootException {

    public InvalidRootException2(String root, String message) {
        super(root, message);
    }

    @Override
    public String getMessage() {
        return super.getAdvice();
    }
}
