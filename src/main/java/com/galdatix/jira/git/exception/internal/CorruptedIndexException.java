/*
 * An IOException that signals a corrupted index and wraps the underlying cause.
 */
package com.galdatix.jira.git.exception.internal;

import java.io.IOException;

public class CorruptedIndexException extends IOException {

    public CorruptedIndexException(Throwable cause) {
		super(cause);
	}

}
