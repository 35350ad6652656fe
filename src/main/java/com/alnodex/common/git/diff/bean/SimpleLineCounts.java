/*
 * Mutable HasLineCounts implementation with boxed counts.
 */
package com.alnodex.common.git.diff.bean;

/**
 * Plain holder of line counts, all starting at 0.
 */
public class SimpleLineCounts implements HasLineCounts {

    /**
     * Starting at 0L lets callers add to a count without a null check, although a setter can still
     * store null.
     */
    private Long linesAdded = 0L;
    private Long linesChanged = 0L;
    private Long linesDeleted = 0L;

    @Override
    public Long getLinesAdded() {
        return linesAdded;
    }

    @Override
    public void setLinesAdded(Long linesAdded) {
        this.linesAdded = linesAdded;
    }

    @Override
    public Long getLinesChanged() {
        return linesChanged;
    }

    @Override
    public void setLinesChanged(Long linesChanged) {
        this.linesChanged = linesChanged;
    }

    @Override
    public Long getLinesDeleted() {
        return linesDeleted;
    }

    @Override
    public void setLinesDeleted(Long linesDeleted) {
        this.linesDeleted = linesDeleted;
    }

    @Override
    public String toString() {
        // E.g. 3 added, 1 changed and 2 deleted lines print "+3 ~1 -2".
        return "+" + linesAdded + " ~" + linesChanged + " -" + linesDeleted;
    }
}
