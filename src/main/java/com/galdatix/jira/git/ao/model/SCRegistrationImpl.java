/*
 * Wraps an SCRegistration entity so that saving first stores a compound key that joins its
 * revision and revision time.
 */
package com.galdatix.jira.git.ao.model;

public class SCRegistrationImpl {

    public static final String REVISION_COMPOUND_FORMAT = "%s_%s";
    private SCRegistration registration;

    public SCRegistrationImpl(SCRegistration registration) {
        this.registration = registration;
    }

    public void save() {
        // The compound is rebuilt from current field values on every save, so with revision abc
        // and time 42 it becomes abc_42.
        String compound = String.format(REVISION_COMPOUND_FORMAT, registration.getRevision(),
                registration.getRevisionTime());
        registration.setRevisionCompound(compound);
        registration.save();
    }
}
