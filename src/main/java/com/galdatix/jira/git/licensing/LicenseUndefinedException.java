/*
 * Checked exception raised when no plugin license is defined; the no-argument constructor fills in
 * a default message.
 */
package com.galdatix.jira.git.licensing;

public class LicenseUndefinedException extends Exception {

    public LicenseUndefinedException(String message, Throwable cause) {
        super(message, cause);
    }
    
    public LicenseUndefinedException(String message) {
        super(message);
    }

    public LicenseUndefinedException() {
        this("License for Git plugin is undefined");
    }
}
