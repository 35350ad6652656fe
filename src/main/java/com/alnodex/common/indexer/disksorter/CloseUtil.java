/*
 * Closes a resource and swallows any Throwable, so cleanup keeps going.
 */
package com.alnodex.common.indexer.disksorter;

public class CloseUtil {
    static void closeQuietly (AutoCloseable closeable) {
        try {
            closeable.close();
        } catch (Throwable ignored) {
        }
    }
}
