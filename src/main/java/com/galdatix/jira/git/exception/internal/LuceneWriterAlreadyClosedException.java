/*
 * Raised when a Lucene writer is needed after it was closed. The message is fixed English text,
 * not a lookup key.
 */
package com.galdatix.jira.git.exception.internal;

import com.galdatix.jira.git.exception.GitPluginException;

public class LuceneWriterAlreadyClosedException extends GitPluginException {
    public LuceneWriterAlreadyClosedException() {
        super("Lucene writer has been already closed. Can not re-create it.");
    }
}
