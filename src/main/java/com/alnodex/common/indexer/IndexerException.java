/*
 * Checked exception for indexing failures, with a message and an optional cause.
 */
package com.alnodex.common.indexer;

public class IndexerException extends Exception {

    public IndexerException(String message) {
        super(message);
    }

    public IndexerException(String message, Throwable cause) {
        super(message, cause);
    }
}
