/*
 * Turns JGit commit and tree comparisons into DiffResult objects holding one SourceFile per
 * changed path with its code hunks, and sums added, changed and deleted line counts from hunks.
 * Entries come either from a single revision compared with its parents (getDiffEntryList) or from
 * two revisions' trees compared through a DiffCommand. Both routes end in buildDiffResult, which
 * asks a DiffBuilderFactory for each entry's hunks and can stop early once a character budget is
 * exceeded. Merge commits are walked with one tree per parent plus the commit's own tree and yield
 * MergeDiffEntry objects. The I18nHelper is only passed on to the factory.
 */
package com.alnodex.common.git.diff;

import com.alnodex.common.git.diff.bean.CodeDiff;
import com.alnodex.common.git.diff.bean.CodeLine;
import com.alnodex.common.git.diff.bean.DiffResult;
import com.alnodex.common.git.diff.bean.HasLineCounts;
import com.alnodex.common.git.diff.bean.SourceFile;
import com.alnodex.common.git.diff.builder.CodeDiffBuilder;
import com.alnodex.common.i18n.I18nHelper;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.jgit.api.DiffCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.errors.CorruptObjectException;
import org.eclipse.jgit.errors.IncorrectObjectTypeException;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.lib.AbbreviatedObjectId;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.MutableObjectId;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevFlag;
import org.eclipse.jgit.revwalk.RevSort;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.AbstractTreeIterator;
import org.eclipse.jgit.treewalk.CanonicalTreeParser;
import org.eclipse.jgit.treewalk.EmptyTreeIterator;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.PathFilter;
import org.eclipse.jgit.treewalk.filter.TreeFilter;

public class DiffUtils {

    /**
     * Used only to build the DiffBuilderFactory in buildDiffResult.
     */
    private final I18nHelper i18nHelper;
    /**
     * Handed to each DiffBuilderFactory through getDiffSizeThreshold; how it is applied is decided
     * by that factory.
     */
    public static final int DIFF_SIZE_THRESHOLD = 4096;

    public DiffUtils(final I18nHelper i18nHelper) {
        this.i18nHelper = i18nHelper;
    }

    // Tree ids of all parents, followed by the commit's own tree
    private static ObjectId[] trees(final RevCommit commit) {
        // A commit with two parents gives an array of length 3: parent 0's tree, parent 1's tree,
        // then the commit's tree, which is the order the TreeWalk indexes use later.
        final ObjectId[] r = new ObjectId[commit.getParentCount() + 1];
        for (int i = 0; i < r.length - 1; i++) {
            r[i] = commit.getParent(i).getTree().getId();
        }
        r[r.length - 1] = commit.getTree().getId();
        return r;
    }

    // True when the entry of myTree equals the entry of one of the trees before it
    private static boolean matchAnyParent(final TreeWalk walk, final int myTree) {
        // Both the raw mode and the object id must match, so a mode-only change such as a
        // permission flip still counts as differing from that parent.
        final int m = walk.getRawMode(myTree);
        for (int i = 0; i < myTree; i++) {
            if (walk.getRawMode(i) == m && walk.idEqual(i, myTree)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns one (old line number, new line number) pair per line, in hunk order; lines whose
     * soft reference has been cleared are skipped without leaving a gap marker.
     */
    public static List<Pair<Long, Long>> getDiffLinesRange(final List<CodeDiff> diffs) {
        final List<Pair<Long, Long>> result = new ArrayList<>();
        for (final CodeDiff diff : diffs) {
            for (final SoftReference<CodeLine> lineRef : diff.getLines()) {
                final CodeLine line = lineRef.get();
                if (line != null) {
                    // A null number, such as the old number of an added line, becomes 0, so a pair
                    // like (0, 12) marks a line that exists only on the new side.
                    final Long lineNo = line.getLineNo() != null ? line.getLineNo().longValue() : 0L;
                    final Long lineNoNew = line.getLineNoNew() != null ? line.getLineNoNew().longValue() : 0L;
                    result.add(new ImmutablePair<>(lineNo, lineNoNew));
                }
            }
        }
        return result;
    }

    /**
     * Instance accessor used by buildDiffResult when creating the factory.
     */
    public int getDiffSizeThreshold() {
        return DiffUtils.DIFF_SIZE_THRESHOLD;
    }

    /**
     * calculate the line counts in the files changed
     *
     * @param diffs list of diffs in file with the changes
     * @param beans beans on which changes must be applied
     */
    public static void calculateLineCounts(final List<CodeDiff> diffs, final HasLineCounts... beans) {
        // Totals are summed over every hunk first, then the same totals are added to each bean, so
        // several beans (for example a file and its commit) all receive identical increments.
        Long linesAdded = 0L;
        Long linesChanged = 0L;
        Long linesDeleted = 0L;
        for (final CodeDiff codeDiff : diffs) {
            linesDeleted += codeDiff.getLinesDeleted();
            linesAdded += codeDiff.getLinesAdded();
            linesChanged += codeDiff.getLinesChanged();
        }
        for (final HasLineCounts bean : beans) {
            final Long currentLinesAdded = bean.getLinesAdded();
            final Long currentLinesChanged = bean.getLinesChanged();
            final Long currentLinesDeleted = bean.getLinesDeleted();
            // Adds to the bean's existing counts instead of replacing them: a bean with 10 added
            // lines and hunks adding 3 and 2 ends at 15. The bean's current counts must be
            // non-null because they are unboxed for the addition.
            bean.setLinesAdded(currentLinesAdded + linesAdded);
            bean.setLinesDeleted(currentLinesDeleted + linesDeleted);
            bean.setLinesChanged(currentLinesChanged + linesChanged);
        }
    }

    /**
     * calculate the line counts in the files changed
     *
     * @param diffs             list of diffs in file with the changes
     * @param includeTruncated  ignored
     * @param beans             beans on which changes must be applied
     * @deprecated This method is identical to {@link DiffUtils#calculateLineCounts(List, HasLineCounts...)}
     */
    @Deprecated
    public static void calculateLineCounts(
            final List<CodeDiff> diffs,
            boolean includeTruncated,
            final HasLineCounts... beans) {
        calculateLineCounts(diffs, beans);
    }

    public DiffResult getDiff(
            final Repository repository, final String revision,
            final Long maxSizeToTruncate, final String encoding) throws Exception
    {
        // A null path means no path filter, so every path changed by the revision is included.
        return getDiff(repository, revision, null, maxSizeToTruncate, encoding);
    }

    public DiffResult getDiff(
            final Repository repository, final String revision,
            final String path, final Long maxSizeToTruncate, final String encoding) throws Exception
    {
        final List<DiffEntry> diffs = DiffUtils.getDiffEntryList(repository, revision, path);
        // Passes true for buildDiffs, so hunks are built and maxSizeToTruncate (null for no limit)
        // applies.
        return buildDiffResult(repository, diffs, maxSizeToTruncate, encoding, true);
    }

    public DiffResult getDiff(
            Repository repository,
            String ancestorRevision,
            String descendantRevision,
            String path,
            String encoding,
            boolean buildDiff
    ) throws Exception {
        // Each revision is peeled to its tree; a null revision gives a null iterator, and an
        // ancestor that does not resolve gives an empty tree, so every file of the descendant
        // shows up as added.
        AbstractTreeIterator oldTreeIter = getOldTreeIter(repository, ancestorRevision);
        AbstractTreeIterator newTreeIter = getNewTreeIter(repository, descendantRevision);
        final List<DiffEntry> diffs;
        final DiffCommand diffCommand;
        diffCommand = new Git(repository).diff();
        // Without a non-empty path the DiffCommand compares the whole trees.
        if(StringUtils.isNotEmpty(path)) {
            diffCommand.setPathFilter(PathFilter.create(path));
        }
        diffs = diffCommand
                .setNewTree(newTreeIter).setOldTree(oldTreeIter)
                .call();
        // No truncation limit is passed on this route, so all hunks of all entries are kept.
        return buildDiffResult(repository, diffs, null, encoding, buildDiff);
    }

    public DiffResult getDiff(Repository repository, String ancestorRevision, String descendantRevision, String path, String encoding) throws Exception {
        return getDiff(repository, ancestorRevision, descendantRevision, path, encoding, true);
    }

    public static List<DiffEntry> getDiffEntryList(final Repository repository, final String revision) throws MissingObjectException, IncorrectObjectTypeException, CorruptObjectException, IOException {
        return getDiffEntryList(repository, revision, null);
    }

    // Lists the changes introduced by the given revision, optionally limited to a path
    public static List<DiffEntry> getDiffEntryList(final Repository repository, final String revision, final String path) throws MissingObjectException, IncorrectObjectTypeException, CorruptObjectException, IOException {
        List<DiffEntry> r = new ArrayList<>();
        // The revision string is resolved by the repository, so a branch name, tag or abbreviated
        // id can be used.
        ObjectId objectId = repository.resolve(revision);
        try (ObjectReader reader = repository.newObjectReader();) {
            RevWalk walk = new RevWalk(reader);
            // The sort flags matter little here since only the first commit returned by the walk
            // is used.
            walk.sort(RevSort.COMMIT_TIME_DESC, true);
            walk.sort(RevSort.BOUNDARY, true);
            final RevCommit commit = walk.parseCommit(objectId);
            if (commit.has(RevFlag.UNINTERESTING)) {
                walk.markUninteresting(commit);
            } else {
                walk.markStart(commit);
            }
            final TreeWalk treewalk = new TreeWalk(reader);
            treewalk.setRecursive(true);
            treewalk.setFilter(TreeFilter.ANY_DIFF);
            if(StringUtils.isNotEmpty(path)) {
                // A non-empty path replaces the ANY_DIFF filter set just above, so only entries
                // under that path are walked.
                treewalk.setFilter(PathFilter.create(path));
            }
            // The walk was started at the resolved commit, so the first commit it returns is that
            // commit.
            final RevCommit nextCommit = walk.next();
            // A commit with parents is compared against each parent's tree; a root commit is
            // compared against an empty tree, so all its files appear as additions.
            if (nextCommit.getParentCount() > 0) {
                treewalk.reset(DiffUtils.trees(nextCommit));
            } else {
                treewalk.reset();
                treewalk.addTree(new EmptyTreeIterator());
                treewalk.addTree(nextCommit.getTree());
            }
            // More than two trees means the commit has at least two parents, and DiffEntry.scan
            // only works on a two-tree walk.
            if (treewalk.getTreeCount() > 2) {
                // Merge commit: report the paths that differ from every parent
                final int nTree = treewalk.getTreeCount();
                // Every lower index is a parent, which is what matchAnyParent relies on.
                final int myTree = nTree - 1; // the commit's own tree comes last
                while (treewalk.next()) {
                    // A path kept unchanged from any one parent is skipped, so only paths that
                    // differ from every parent are reported.
                    if (DiffUtils.matchAnyParent(treewalk, myTree)) {
                        continue;
                    }

                    final MergeDiffEntry d = new MergeDiffEntry();
                    d.setOldPath(treewalk.getPathString());
                    d.setNewPath(treewalk.getPathString());

                    // The change type and the old id and mode are taken from the first parent
                    // only, even when other parents differ.
                    final int m0 = treewalk.getRawMode(0);
                    final int m1 = treewalk.getRawMode(myTree);

                    d.setChangeType(DiffEntry.ChangeType.MODIFY);
                    // A missing mode means the path is absent from that tree: absent in the first
                    // parent but present in the commit is an ADD, the reverse is a DELETE,
                    // anything else stays MODIFY.
                    if (m0 == FileMode.MISSING.getBits() && m1 != FileMode.MISSING.getBits()) {
                        d.setChangeType(DiffEntry.ChangeType.ADD);
                    } else if (m0 != FileMode.MISSING.getBits() && m1 == FileMode.MISSING.getBits()) {
                        d.setChangeType(DiffEntry.ChangeType.DELETE);
                    } else if (m0 != m1 && treewalk.idEqual(0, myTree)) {
                        d.setChangeType(DiffEntry.ChangeType.MODIFY);
                    }

                    // One buffer serves both reads, first for the first parent's id and then for
                    // the commit's id.
                    final MutableObjectId idBuf = new MutableObjectId();
                    treewalk.getObjectId(idBuf, 0);
                    d.setOldId(AbbreviatedObjectId.fromObjectId(idBuf));

                    treewalk.getObjectId(idBuf, myTree);
                    d.setNewId(AbbreviatedObjectId.fromObjectId(idBuf));

                    d.setOldMode(treewalk.getFileMode(0));
                    d.setNewMode(treewalk.getFileMode(myTree));

                    r.add(d);
                }
            } else {
                // With exactly two trees (a parent or the empty tree, then the commit) JGit's scan
                // builds the ordinary entries.
                List<DiffEntry> entries = DiffEntry.scan(treewalk);
                r.addAll(entries);
            }
        }
        return r;
    }

    public static String getPath(final DiffEntry entry) {
        // A deleted file has no new path in JGit, so its old path is used; every other change type
        // reports the new path.
        return entry.getChangeType() == DiffEntry.ChangeType.DELETE
                ? entry.getOldPath()
                : entry.getNewPath();
    }

    /**
     * Chooses the id matching getPath: the old blob for a deletion, otherwise the new blob.
     */
    private static String getBlobId(final DiffEntry entry) {
        return entry.getChangeType() == DiffEntry.ChangeType.DELETE
                ? entry.getOldId().name()
                : entry.getNewId().name();
    }

    private DiffResult buildDiffResult(
            final Repository repository, final List<DiffEntry> diffs,
            final Long maxSizeToTruncate, final String encoding,
            boolean buildDiffs) throws Exception
    {
        final DiffBuilderFactory diffBuilderFactory = new DiffBuilderFactory(repository, i18nHelper, getDiffSizeThreshold(), encoding);
        final List<SourceFile> result = new ArrayList<>();

        // The character count runs across all files, not per file, so the budget is shared by the
        // whole result.
        long size = 0;
        boolean isTruncated = false;
        for (final DiffEntry diff : diffs) {
            final SourceFile sourceFile = new SourceFile();
            sourceFile.setChangeType(diff.getChangeType());
            sourceFile.setNewName(DiffUtils.getPath(diff));
            sourceFile.setOldName(diff.getOldPath());
            sourceFile.setBlobId(DiffUtils.getBlobId(diff));
            // The parent blob is always the old side of the entry, whatever the change type.
            sourceFile.setParentBlobId(diff.getOldId().name());

            if (buildDiffs) {
                final CodeDiffBuilder codeDiffBuilder = diffBuilderFactory.buildCodeDiffBuilder(diff);
                List<CodeDiff> codeDiffs = codeDiffBuilder.buildDiffs();
                // Counts hunks that fit entirely within the budget, so it is the length of the
                // prefix to keep.
                int diffsCountUntilLimit = 0;
                for (final CodeDiff codeDiff : codeDiffs) {
                    for (final SoftReference<CodeLine> codeLineRef : codeDiff.getLines()) {
                        final CodeLine codeLine = codeLineRef.get();
                        if (codeLine != null) {
                            // Only code characters are counted; lines whose soft reference is
                            // already cleared add nothing.
                            size += codeLine.getCode().length();
                        }
                    }
                    // The check follows each whole hunk: with a limit of 100 and hunks of 60 and
                    // 50 characters, the first leaves size at 60 and is counted, the second brings
                    // it to 110 and stops the loop, so one hunk is kept.
                    if (maxSizeToTruncate != null && size > maxSizeToTruncate) {
                        break;
                    }
                    ++diffsCountUntilLimit;
                }
                // On overflow the file is kept only if at least one hunk fit; the overflowing hunk
                // and the rest of the file are dropped.
                if (maxSizeToTruncate != null && size > maxSizeToTruncate) {
                    if (diffsCountUntilLimit > 0) {
                        codeDiffs = codeDiffs.subList(0, diffsCountUntilLimit);
                        sourceFile.setDiffs(codeDiffs);
                        result.add(sourceFile);
                    }
                    isTruncated = true;
                    // Leaves the loop over files, so every later entry is omitted and the loop's
                    // final add is not reached for this file.
                    break;
                }
                sourceFile.setDiffs(codeDiffs);
            } else {
                // With buildDiffs false each file still gets its names, change type and blob ids,
                // but an empty hunk list.
                sourceFile.setDiffs(Collections.emptyList());
            }
            result.add(sourceFile);
        }
        // The reported size includes the hunk that crossed the limit, so in the example above it
        // is 110, not 60.
        return new DiffResult(isTruncated, size, result);
    }

    private static AbstractTreeIterator getNewTreeIter(final Repository repository, final String revision) throws Exception {
        final CanonicalTreeParser newTreeIter;
        if (revision == null) {
            return null;
        }
        try (final ObjectReader reader = repository.newObjectReader();)
        {
            // The ^{tree} suffix peels a commit or tag down to its tree before the parser is reset
            // onto it.
            final ObjectId newId = repository.resolve(revision + "^{tree}");
            newTreeIter = new CanonicalTreeParser();
            newTreeIter.reset(reader, newId);
        }
        return newTreeIter;
    }

    private static AbstractTreeIterator getOldTreeIter(final Repository repository, final String revision) throws Exception {
        final ObjectId oldId;
        AbstractTreeIterator oldTreeIter;
        if (revision == null) {
            return null;
        }
        // Unlike getNewTreeIter, an unresolvable revision here falls back to an empty tree rather
        // than being passed to the parser.
        oldId = repository.resolve(revision + "^{tree}");
        try (final ObjectReader reader = repository.newObjectReader();)
        {
            if (oldId == null) {
                oldTreeIter = new EmptyTreeIterator();
            } else {
                oldTreeIter = new CanonicalTreeParser();
                ((CanonicalTreeParser) oldTreeIter).reset(reader, oldId);
            }
        }
        return oldTreeIter;
    }
}
