/*
 * Extends the shared diff utilities with Jira-backed text lookup and a size threshold read from
 * global settings, and expands hidden context lines around a diff hunk. getExpandedDiffsForFile
 * picks a direction and a line-number offset from the chosen hunk, then getExpandedDiffsFromLine
 * reads the file at the commit and builds one CodeDiff of at most 20 context lines. The offset is
 * the sum of added minus deleted lines over every hunk up to and including the chosen one, so
 * old-side line numbers can be derived from new-side positions.
 */
package com.galdatix.jira.git.diff;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.I18nHelper;
import com.alnodex.common.git.diff.DiffUtils;
import com.alnodex.common.git.diff.bean.CodeDiff;
import com.alnodex.common.git.diff.bean.CodeLine;
import com.alnodex.common.git.diff.bean.SourceFile;
import com.galdatix.jira.git.gitmanager.SingleGitManager;
import com.galdatix.jira.git.globalsettings.GlobalSettingsManager;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GaldatixDiffUtils extends DiffUtils {

    /**
     * Maximum number of context lines a single expansion returns.
     */
    private static final int NUMBER_OF_LINES = 20;

    private final GlobalSettingsManager globalSettingsManager;

    private enum Direction {
        UP, DOWN
    }

    public GaldatixDiffUtils(final JiraAuthenticationContext jiraAuthenticationContext, final I18nHelper.BeanFactory beanFactory, GlobalSettingsManager globalSettingsManager) {
        // Each lookup resolves an I18nHelper for the user logged in when the text is requested,
        // not when this object was built.
        super(new com.alnodex.common.i18n.I18nHelper() {
            @Override
            public String getText(String key) {
                return beanFactory.getInstance(jiraAuthenticationContext.getLoggedInUser()).getText(key);
            }
        });

        this.globalSettingsManager = globalSettingsManager;
    }

    @Override
    public int getDiffSizeThreshold() {
        // Read from global settings on every call, so a changed setting applies without rebuilding
        // this object.
        return globalSettingsManager.getDiffSizeThreshold();
    }

    /**
     * diffNumber must be a valid index into file.getDiffs(); expanderLineNumber is a 0-based line
     * index, the first line shown when expanding down and the exclusive end when expanding up.
     */
    public static SourceFile getExpandedDiffsForFile(SingleGitManager repository, String currentCommitId, SourceFile file, int expanderLineNumber, int diffNumber) throws Exception {
        int numberWhereDivergeEnds = 0;
        CodeDiff codeDiff = file.getDiffs().get(diffNumber);
        // Integer.MAX_VALUE means no following hunk limits the expansion; it is replaced only when
        // another hunk comes after this one.
        int nextDiffBStartLine = Integer.MAX_VALUE;

        if (file.getDiffs().size() > 1) { //File has more than 1 diff
            if (diffNumber < (file.getDiffs().size() - 1)) { //current diff is not the last one ->  nextDiffBStartLine can be set.
                nextDiffBStartLine = file.getDiffs().get(diffNumber + 1).getbStartLine();
            }
        }
        numberWhereDivergeEnds = codeDiff.getbEndLine();

        // Example: diffNumber 0, bEndLine 50, expander 10 expands up with delta 0; expander 60, or
        // any later hunk, expands down after the hunk.
        boolean isInFirstDiffLinesRange = diffNumber == 0 && expanderLineNumber < numberWhereDivergeEnds;
        Direction direction = isInFirstDiffLinesRange ? Direction.UP : Direction.DOWN;
        // Lines above the first hunk precede every change, so old and new numbers match; lines
        // below are shifted by all earlier changes.
        int delta = isInFirstDiffLinesRange ? 0 : calculateAccumulatedLineNumbersDelta(file, diffNumber);

        return getExpandedDiffsFromLine(repository, currentCommitId, file.getPath(), expanderLineNumber, delta, nextDiffBStartLine, direction);
    }

    private static int calculateLineNumbersDelta(CodeDiff codeDiff) {
        int added = 0;
        int deleted = 0;

        for (SoftReference<CodeLine> codeLineRef : codeDiff.getLines()) {
            // Lines already cleared by the garbage collector come back null and are not counted.
            CodeLine codeLine = codeLineRef.get();
            if (null != codeLine) {
                if (codeLine.getType() == CodeLine.CodeLineType.ADD) {
                    added++;
                } else if (codeLine.getType() == CodeLine.CodeLineType.DELETE) {
                    deleted++;
                }
            }
        }

        // Example: 3 ADD and 1 DELETE lines give +2, meaning the new side is two lines longer
        // after this hunk; CONTEXT lines count for nothing.
        return added - deleted;
    }

    private static int calculateAccumulatedLineNumbersDelta(SourceFile file, int diffNumber) {
        int accumulatedDeltaForDiff = 0;
        // The bound is inclusive because downward context follows hunk diffNumber, so its own
        // change shifts the numbers too.
        for (int i = 0; i <= diffNumber; i++) {
            CodeDiff codeDiff = file.getDiffs().get(i);
            accumulatedDeltaForDiff = accumulatedDeltaForDiff + calculateLineNumbersDelta(codeDiff);
        }

        return accumulatedDeltaForDiff;
    }

    private static SourceFile getExpandedDiffsFromLine(SingleGitManager repository,
                                                       String currentCommitId,
                                                       String path,
                                                       int lineNumber,
                                                       int lineNumbersDelta,
                                                       int nextDiffBStartLine,
                                                       Direction direction) throws Exception {
        int numberOfLinesToExpand = NUMBER_OF_LINES;
        if (direction == Direction.UP) {
            // Example: lineNumber 35 starts at index 15 and shows 20 lines (15 to 34); lineNumber
            // 12 starts at 0 and shows only 12 lines.
            if (lineNumber <= NUMBER_OF_LINES) {
                numberOfLinesToExpand = lineNumber;
                lineNumber = 0;
            } else {
                lineNumber -= NUMBER_OF_LINES;
            }
        }

        SourceFile file = new SourceFile();
        file.setNewName(path);

        // Whole file content at currentCommitId, one string per line, indexed from 0.
        List<String> lines = repository.getFileContent(path, currentCommitId);

        CodeDiff diff = new CodeDiff();
        List<SoftReference<CodeLine>> codeLines = new ArrayList<>(lines.size());

        int fictitiousAStartLine = lineNumber;
        int fictitiousAEndLine = lineNumber + numberOfLinesToExpand;
        // The exclusive end is the smallest of start plus count, the next hunk's b start line and
        // the file length; e.g. start 40, next hunk at 52 and 100 lines give indices 40 to 51.
        fictitiousAEndLine = Math.min(fictitiousAEndLine, nextDiffBStartLine);
        if (fictitiousAEndLine >= lines.size()) {
            fictitiousAEndLine = lines.size();
        }

        for (int i = fictitiousAStartLine; i < fictitiousAEndLine; i++) {
            CodeLine codeLine = new CodeLine();
            codeLines.add(new SoftReference<>(codeLine));
            codeLine.setCode(lines.get(i));

            long lineNoNew = i + 1;
            // New numbers are 1-based positions; old numbers subtract the accumulated delta, e.g.
            // index 59 with delta +2 gives new 60 and old 58.
            long lineNo = lineNoNew - lineNumbersDelta;

            if (direction == Direction.UP) {
                // Upward expansion uses the plain 1-based position for both sides, since no change
                // precedes these lines.
                lineNoNew = lineNo = i + 1;
            }

            codeLine.setLineNo(lineNo);
            codeLine.setLineNoNew(lineNoNew);

            codeLine.setType(CodeLine.CodeLineType.CONTEXT);
        }

        diff.setLines(codeLines);
        // Only the a-side bounds are set, using the 0-based start and exclusive end of the range
        // read.
        diff.setaStartLine(fictitiousAStartLine);
        diff.setaEndLine(fictitiousAEndLine);

        // The returned file carries only the path as its new name and this single context hunk.
        file.setDiffs(Collections.singletonList(diff));

        return file;
    }

}
