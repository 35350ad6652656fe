/*
 * Wraps an SCRegistration error entity and cuts error text to at most 255 characters before
 * storing it on the wrapped entity.
 */
package com.galdatix.jira.git.ao.model;

public class SCRegistrationErrorImpl {

    private SCRegistrationError error;

    private static final int MAX_STRING_COLUMN_LENGTH = 255;

    public SCRegistrationErrorImpl(SCRegistrationError error) {
        this.error = error;
    }

    public void setError(String error) {
        // Keeps characters 0 to 254 of a 300-character message, while shorter text is stored
        // whole; a null argument throws NullPointerException at length().
        this.error.setError(new String(error.substring(0, Math.min(error.length(), MAX_STRING_COLUMN_LENGTH))));
    }
}
