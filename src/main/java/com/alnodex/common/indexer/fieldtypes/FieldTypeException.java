/*
 * Checked exception whose only constructor requires both a message and a wrapped cause.
 */
package com.alnodex.common.indexer.fieldtypes;

public class FieldTypeException extends Exception {
    public FieldTypeException(String message, Throwable cause) {
        super(message, cause);
    }
}
