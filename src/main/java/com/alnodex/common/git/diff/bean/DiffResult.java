/*
 * Immutable holder of a diff's outcome. getTotalLinesCount walks every file's hunks and counts the
 * line references not yet cleared.
 */
package com.alnodex.common.git.diff.bean;

import java.lang.ref.SoftReference;
import java.util.List;

/**
 * The files of a diff, the accumulated size of their code in characters, and whether the list
 * was cut at a size limit.
 */
public class DiffResult {

    private final boolean truncated;
    private final long size;
    private final List<SourceFile> diff;

    public DiffResult(boolean truncated, long size, List<SourceFile> diff) {
        this.truncated = truncated;
        this.size = size;
        this.diff = diff;
    }

    public boolean isTruncated() {
        return truncated;
    }

    public long getSize() {
        return size;
    }

    public List<SourceFile> getDiff() {
        return diff;
    }

    /**
     * Lines of all hunks of all files that are still reachable.
     */
    public long getTotalLinesCount() {
        long count = 0;
        for (SourceFile file : diff) {
            // A file whose hunk list was set to null is skipped.
            if (file.getDiffs() == null) {
                continue;
            }
            for (CodeDiff codeDiff : file.getDiffs()) {
                for (SoftReference<CodeLine> line : codeDiff.getLines()) {
                    // Lines reclaimed by the garbage collector are not counted, so the total can
                    // drop between two calls on the same result.
                    if (line.get() != null) {
                        count++;
                    }
                }
            }
        }
        return count;
    }
}
