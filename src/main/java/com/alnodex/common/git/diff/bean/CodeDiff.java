/*
 * Holds one hunk's bounds and lines, and inherits the hunk's added, changed and deleted counts
 * from SimpleLineCounts. getHeader turns the 0-based, end-exclusive bounds into git's 1-based
 * "start,count" text.
 */
package com.alnodex.common.git.diff.bean;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

/**
 * One hunk of a file diff. The a-side bounds are 0-based line indexes of the old file with an
 * exclusive end, the b-side bounds the same for the new file, as in JGit's Edit. Lines are held
 * through soft references so that a large diff can be reclaimed under memory pressure.
 */
public class CodeDiff extends SimpleLineCounts {

    private int aStartLine;
    private int aEndLine;
    private int bStartLine;
    private int bEndLine;

    /**
     * A reference may be cleared at any time, so readers must check get() for null, as
     * DiffResult.getTotalLinesCount does.
     */
    private List<SoftReference<CodeLine>> lines = new ArrayList<>();

    private boolean binary;

    public int getaStartLine() {
        return aStartLine;
    }

    public void setaStartLine(int aStartLine) {
        this.aStartLine = aStartLine;
    }

    public int getaEndLine() {
        return aEndLine;
    }

    public void setaEndLine(int aEndLine) {
        this.aEndLine = aEndLine;
    }

    public int getbStartLine() {
        return bStartLine;
    }

    public void setbStartLine(int bStartLine) {
        this.bStartLine = bStartLine;
    }

    public int getbEndLine() {
        return bEndLine;
    }

    public void setbEndLine(int bEndLine) {
        this.bEndLine = bEndLine;
    }

    public List<SoftReference<CodeLine>> getLines() {
        return lines;
    }

    public void setLines(List<SoftReference<CodeLine>> lines) {
        this.lines = lines;
    }

    /**
     * True for the message hunk that stands for a binary file.
     */
    public boolean isBinary() {
        return binary;
    }

    public void setBinary(boolean binary) {
        this.binary = binary;
    }

    public void addLine(CodeLine line) {
        lines.add(new SoftReference<>(line));
    }

    /**
     * The hunk header in unified diff form, e.g. "@@ -3,7 +3,8 @@" or "@@ -0,0 +1,3 @@" for an added file.
     */
    public String getHeader() {
        // E.g. a-side 2..9 and b-side 2..10 give "@@ -3,7 +3,8 @@"; a-side 0..0 and b-side 0..3
        // give "@@ -0,0 +1,3 @@".
        return "@@ -" + range(aStartLine, aEndLine) + " +" + range(bStartLine, bEndLine) + " @@";
    }

    /**
     * "start,count" with a 1-based start; an empty range names the line before it, as git does.
     */
    private static String range(int start, int end) {
        final int count = end - start;
        // For a count of 0 the start stays 0-based, naming the line after which the empty range
        // sits: start 5, end 5 gives "5,0", while start 5, end 8 gives "6,3".
        return (count == 0 ? start : start + 1) + "," + count;
    }
}
