/*
 * Immutable location of one stored record: the file name, the byte offset where the record starts
 * and its length in bytes. It converts to and from a colon-separated index string. Feeding
 * getStringForIndex output such as 'pullreqs-5.log:120:64' back into buildCoordFromIndexString
 * yields the same three field values.
 */
package com.alnodex.common.indexer.indexes;

import javax.annotation.Nonnull;

public class PullreqCoord {
    
    @Nonnull
    public final String fileName;
    
    public final long offset;
    
    public final int size;
    
    public static PullreqCoord buildCoordFromIndexString(@Nonnull String str) {
        String[] fields = str.split(":");
        String fileName = fields[0];
        long offset = Long.parseLong(fields[1]);
        int size = Integer.parseInt(fields[2]);
        return new PullreqCoord(fileName, offset, size);
    }
    
    public PullreqCoord(@Nonnull String fileName, long offset, int size) {
        this.fileName = fileName;
        this.offset = offset;
        this.size = size;
    }
    
    public String getStringForIndex() {
        return new StringBuilder(String.valueOf(fileName)).append(":").append(offset).append(":").append(size).toString();
    }
    
}
