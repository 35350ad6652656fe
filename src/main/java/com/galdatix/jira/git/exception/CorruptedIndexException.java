/*
 * Wraps a cause as an IOException, so it flows through existing IOException handling rather than
 * the plugin's own hierarchy.
 */
package com.galdatix.jira.git.exception;

import java.io.IOException;

public class CorruptedIndexException extends IOException {
    public CorruptedIndexException(final Throwable cause) {
        super(cause);
    }
}
