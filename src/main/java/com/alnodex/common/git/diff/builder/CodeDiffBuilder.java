/*
 * Turns one DiffEntry into a list of CodeDiff hunks made of typed, numbered CodeLines. A caller
 * sets the entry, the content source pair and the diff algorithm, and optionally a comparator,
 * before calling buildDiffs. buildDiffs reads only the sides a subclass declares and checks each
 * blob's size before loading it. Missing, binary or too-large content becomes a single message
 * hunk. Text goes to formatHunks, which walks the EditList once, copies context, deleted and added
 * lines in file order and counts them. Each call works only on locals, so after another setDiff
 * the same builder can be used again.
 */
package com.alnodex.common.git.diff.builder;

import com.alnodex.common.git.diff.bean.CodeDiff;
import com.alnodex.common.git.diff.bean.CodeLine;
import com.alnodex.common.i18n.I18nHelper;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.eclipse.jgit.diff.ContentSource;
import org.eclipse.jgit.diff.DiffAlgorithm;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.Edit;
import org.eclipse.jgit.diff.EditList;
import org.eclipse.jgit.diff.RawText;
import org.eclipse.jgit.diff.RawTextComparator;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.util.RawParseUtils;

/**
 * Builds the hunks of one DiffEntry the way "git diff" shows them: the edits between the old and
 * the new blob, each hunk with up to three lines of context, edits closer than that joined into
 * one hunk. A blob larger than the size threshold (in kilobytes) or a binary blob gives one hunk
 * holding a message instead of its lines. Subclasses only say which sides of the entry exist.
 */
public abstract class CodeDiffBuilder {

    private static final Logger log = Logger.getLogger(CodeDiffBuilder.class);

    /** Lines of context around each edit, as in git's default. */
    public static final int CONTEXT_LINES = 3;

    public static final String BINARY_FILE_KEY = "git.diff.binary.file";
    public static final String FILE_TOO_LARGE_KEY = "git.diff.file.too.large";
    public static final String SUBMODULE_KEY = "git.diff.submodule";

    protected final I18nHelper i18nHelper;

    /**
     * Kilobytes; zero or a negative value turns the size check off.
     */
    protected final int diffSizeThreshold;

    /**
     * Charset name for decoding lines; a blank or unknown name falls back to RawText's own
     * decoding.
     */
    protected final String fromEncoding;

    /**
     * Decides which lines count as equal when diffing; it can be replaced before buildDiffs.
     */
    protected RawTextComparator comparator = RawTextComparator.DEFAULT;

    /**
     * diff, diffAlgorithm and source must all be set before buildDiffs runs on a text entry,
     * because it reads them directly.
     */
    protected DiffEntry diff;

    protected DiffAlgorithm diffAlgorithm;

    protected ContentSource.Pair source;

    private final boolean hasOldSide;

    private final boolean hasNewSide;

    /**
     * hasOldSide and hasNewSide say which blobs of the entry exist: an added file has no old one,
     * a deleted file no new one.
     */
    protected CodeDiffBuilder(I18nHelper i18nHelper, int diffSizeThreshold, String fromEncoding,
                              boolean hasOldSide, boolean hasNewSide) {
        this.i18nHelper = i18nHelper;
        this.diffSizeThreshold = diffSizeThreshold;
        this.fromEncoding = fromEncoding;
        this.hasOldSide = hasOldSide;
        this.hasNewSide = hasNewSide;
    }

    public void setComparator(RawTextComparator comparator) {
        this.comparator = comparator;
    }

    public void setDiff(DiffEntry diff) {
        this.diff = diff;
    }

    public void setDiffAlgorithm(DiffAlgorithm diffAlgorithm) {
        this.diffAlgorithm = diffAlgorithm;
    }

    public void setSource(ContentSource.Pair source) {
        this.source = source;
    }

    public DiffEntry getDiff() {
        return diff;
    }

    /**
     * The hunks of the entry, in file order. Reads the sides that exist, answers a message hunk
     * for a large or binary blob, and otherwise the hunks of the edits between the two texts.
     */
    public List<CodeDiff> buildDiffs() throws IOException {
        // The 1024L keeps the product in long arithmetic, so a threshold such as 4,000,000 does
        // not overflow int; e.g. 512 gives a limit of 524,288 bytes, and a blob of 524,289 bytes
        // yields the too-large hunk.
        final long limit = diffSizeThreshold > 0 ? diffSizeThreshold * 1024L : Long.MAX_VALUE;
        // An absent side stays an empty array, which is not binary and holds zero lines, so every
        // line of the other side comes out as added or deleted.
        byte[] oldBytes = new byte[0];
        byte[] newBytes = new byte[0];
        try {
            if (hasOldSide) {
                // The size comes from the source before opening, so a blob over the limit is never
                // loaded; the old side is checked first, and either side over the limit ends the
                // build.
                if (source.size(DiffEntry.Side.OLD, diff) > limit) {
                    return messageDiff(FILE_TOO_LARGE_KEY, false);
                }
                oldBytes = open(DiffEntry.Side.OLD);
            }
            if (hasNewSide) {
                if (source.size(DiffEntry.Side.NEW, diff) > limit) {
                    return messageDiff(FILE_TOO_LARGE_KEY, false);
                }
                newBytes = open(DiffEntry.Side.NEW);
            }
        } catch (MissingObjectException e) {
            // A blob discarded from the object store ("Discard cloned files") has no content to
            // compare; it is shown like a binary file.
            log.debug("Missing blob in the diff of " + diff.getNewPath() + ": " + e.getMessage());
            return messageDiff(BINARY_FILE_KEY, true);
        }
        // This runs after both sides are loaded, so a binary old side still gives the binary hunk
        // when the new side is text.
        if (RawText.isBinary(oldBytes) || RawText.isBinary(newBytes)) {
            return messageDiff(BINARY_FILE_KEY, true);
        }
        final RawText a = newText(oldBytes);
        final RawText b = newText(newBytes);
        // The edits come in file order with 0-based, end-exclusive ranges over both texts, which
        // formatHunks relies on.
        final EditList edits = diffAlgorithm.diff(comparator, a, b);
        return formatHunks(a, b, edits);
    }

    private byte[] open(DiffEntry.Side side) throws IOException {
        final ObjectLoader loader = source.open(side, diff);
        // Integer.MAX_VALUE lifts the loader's own cached-size cap, so the only bound on what is
        // read into memory is the threshold check, and that check is off when the threshold is not
        // positive.
        return loader.getCachedBytes(Integer.MAX_VALUE);
    }

    private RawText newText(byte[] bytes) {
        if (StringUtils.isBlank(fromEncoding)) {
            return new RawText(bytes);
        }
        final Charset charset;
        try {
            // Charset.forName throws unchecked exceptions for illegal or unsupported names; they
            // are caught below, so a bad setting only changes the decoding and never fails the
            // diff.
            charset = Charset.forName(fromEncoding.trim());
        } catch (RuntimeException e) {
            log.debug("Unknown diff encoding " + fromEncoding + ", using the default decoding");
            return new RawText(bytes);
        }
        // The subclass overrides decode so that getString turns the raw content bytes into text
        // with the chosen charset instead of the default one.
        return new RawText(bytes) {
            @Override
            protected String decode(int start, int end) {
                return RawParseUtils.decode(charset, content, start, end);
            }
        };
    }

    /**
     * Groups the edits into hunks as DiffFormatter does and writes their lines. Line numbers of
     * the lines are 1-based; the hunk bounds are 0-based with an exclusive end.
     */
    protected List<CodeDiff> formatHunks(RawText a, RawText b, EditList edits) {
        final List<CodeDiff> result = new ArrayList<>();
        int i = 0;
        while (i < edits.size()) {
            final Edit first = edits.get(i);
            int last = i;
            // Join the following edits whose context would touch or overlap this hunk's.
            while (last + 1 < edits.size()
                    && edits.get(last + 1).getBeginA() - edits.get(last).getEndA() <= 2 * CONTEXT_LINES) {
                last++;
            }
            final Edit lastEdit = edits.get(last);

            final int aStart = Math.max(0, first.getBeginA() - CONTEXT_LINES);
            final int bStart = Math.max(0, first.getBeginB() - CONTEXT_LINES);
            final int aEnd = Math.min(a.size(), lastEdit.getEndA() + CONTEXT_LINES);
            final int bEnd = Math.min(b.size(), lastEdit.getEndB() + CONTEXT_LINES);

            final CodeDiff codeDiff = new CodeDiff();
            codeDiff.setaStartLine(aStart);
            codeDiff.setaEndLine(aEnd);
            codeDiff.setbStartLine(bStart);
            codeDiff.setbEndLine(bEnd);

            long added = 0;
            long deleted = 0;
            long changed = 0;

            // The two cursors move in step through unchanged lines, since between edits every old
            // line pairs with one new line.
            int aCur = aStart;
            int bCur = bStart;
            for (int e = i; e <= last; e++) {
                final Edit edit = edits.get(e);
                // Context before the edit
                while (aCur < edit.getBeginA()) {
                    // Context text is taken from the old side, and both numbers are shown 1-based.
                    codeDiff.addLine(line(CodeLine.CodeLineType.CONTEXT, a.getString(aCur), aCur + 1L, bCur + 1L));
                    aCur++;
                    bCur++;
                }
                for (int k = edit.getBeginA(); k < edit.getEndA(); k++) {
                    // Deleted lines carry only an old number and added lines only a new one; all
                    // deletions of an edit come before its additions.
                    codeDiff.addLine(line(CodeLine.CodeLineType.DELETE, a.getString(k), k + 1L, null));
                }
                for (int k = edit.getBeginB(); k < edit.getEndB(); k++) {
                    codeDiff.addLine(line(CodeLine.CodeLineType.ADD, b.getString(k), null, k + 1L));
                }
                // Jumping both cursors to the edit ends skips the lines just written, ready for
                // the context of the next gap.
                aCur = edit.getEndA();
                bCur = edit.getEndB();

                // A replaced block counts its paired lines as changed and the rest as added or
                // deleted, so the three counts never overlap.
                final int lenA = edit.getLengthA();
                final int lenB = edit.getLengthB();
                // Example: an edit replacing 2 old lines with 3 new ones adds 2 changed, 1 added
                // and 0 deleted; a pure insert of 4 lines has 0 paired and adds 4 added.
                final int paired = Math.min(lenA, lenB);
                changed += paired;
                added += lenB - paired;
                deleted += lenA - paired;
            }
            // Context after the last edit
            while (aCur < aEnd && bCur < bEnd) {
                // Up to three trailing context lines are written, fewer at the end of the file.
                codeDiff.addLine(line(CodeLine.CodeLineType.CONTEXT, a.getString(aCur), aCur + 1L, bCur + 1L));
                aCur++;
                bCur++;
            }
            codeDiff.setLinesAdded(added);
            codeDiff.setLinesDeleted(deleted);
            codeDiff.setLinesChanged(changed);
            result.add(codeDiff);
            // Continues after the last joined edit; an empty edit list, for texts equal under the
            // comparator, gives an empty result.
            i = last + 1;
        }
        return result;
    }

    private static CodeLine line(CodeLine.CodeLineType type, String code, Long lineNo, Long lineNoNew) {
        final CodeLine codeLine = new CodeLine();
        codeLine.setType(type);
        codeLine.setCode(code);
        codeLine.setLineNo(lineNo);
        codeLine.setLineNoNew(lineNoNew);
        return codeLine;
    }

    /**
     * One hunk holding only a message line, with no line numbers and no counts.
     */
    protected List<CodeDiff> messageDiff(String i18nKey, boolean binary) {
        final CodeDiff codeDiff = new CodeDiff();
        codeDiff.setBinary(binary);
        // The message text is resolved through i18nHelper; the null numbers mark a line with no
        // place in either file.
        codeDiff.addLine(line(CodeLine.CodeLineType.CONTEXT, i18nHelper.getText(i18nKey), null, null));
        return Collections.singletonList(codeDiff);
    }
}
