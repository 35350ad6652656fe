/*
 * Contract shared by the line-count holders; SimpleLineCounts is the plain implementation, and
 * CodeDiff gets its counts from it.
 */
package com.alnodex.common.git.diff.bean;

/**
 * Added, changed and deleted line counts of a diff, a file or a total. Callers add to the current
 * values, so implementations start at 0 rather than null.
 */
public interface HasLineCounts {

    Long getLinesAdded();

    void setLinesAdded(Long linesAdded);

    Long getLinesChanged();

    void setLinesChanged(Long linesChanged);

    Long getLinesDeleted();

    void setLinesDeleted(Long linesDeleted);
}
