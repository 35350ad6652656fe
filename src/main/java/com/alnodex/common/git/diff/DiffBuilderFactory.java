/*
 * Creates a CodeDiffBuilder for each JGit DiffEntry, chosen by change type. Each builder is
 * configured with the repository's diff algorithm, a line comparator and a content source that
 * reads both sides through a new object reader. Settings fixed at construction (size threshold,
 * optional encoding, i18n helper) are passed to every builder, so one factory can serve all
 * entries of a diff.
 */
package com.alnodex.common.git.diff;

import com.alnodex.common.git.diff.builder.AddBuilder;
import com.alnodex.common.git.diff.builder.CodeDiffBuilder;
import com.alnodex.common.git.diff.builder.DeleteBuilder;
import com.alnodex.common.git.diff.builder.ModifyBuilder;
import com.alnodex.common.git.diff.builder.SubModuleBuilder;
import com.alnodex.common.i18n.I18nHelper;

import org.eclipse.jgit.diff.ContentSource;
import org.eclipse.jgit.diff.DiffAlgorithm;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.RawTextComparator;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.Repository;

public class DiffBuilderFactory {

    private Repository repository;

    private DiffAlgorithm diffAlgorithm;

    private final String fromEncoding;

    /**
     * Never reassigned here, so every builder compares lines with JGit's default comparator.
     */
    private RawTextComparator comparator = RawTextComparator.DEFAULT;

    private final I18nHelper i18nHelper;

    private final int diffSizeThreshold;

    /**
     * Without an encoding, blob text is decoded as UTF-8, falling back to ISO-8859-1.
     */
    DiffBuilderFactory(Repository repository, I18nHelper i18nHelper, int diffSizeThreshold)
            throws Exception {
        this(repository, i18nHelper, diffSizeThreshold, null);
    }

    DiffBuilderFactory(Repository repository, I18nHelper i18nHelper, int diffSizeThreshold, String fromEncoding)
            throws Exception {
        this.repository = repository;
        this.i18nHelper = i18nHelper;
        this.diffSizeThreshold = diffSizeThreshold;
        // Reads diff.algorithm from the repository config, falling back to histogram when it is
        // unset.
        diffAlgorithm = DiffAlgorithm.getAlgorithm(repository.getConfig()
                .getEnum("diff", //$NON-NLS-1$
                        null, "algorithm", //$NON-NLS-1$
                        DiffAlgorithm.SupportedAlgorithm.HISTOGRAM));
        // May be null when the shorter constructor is used.
        this.fromEncoding = fromEncoding;
    }

    CodeDiffBuilder buildCodeDiffBuilder(DiffEntry diff) {
        CodeDiffBuilder builder = null;
        try (ObjectReader reader = repository.newObjectReader()) {
            ContentSource cs = ContentSource.create(reader);
            // The same source serves the old and new sides, since both blobs come from one
            // repository.
            ContentSource.Pair source = new ContentSource
                    .Pair(cs, cs);
            // Submodule links are checked before the change type, so a gitlink entry of any type
            // gets an unconfigured SubModuleBuilder.
            if (diff.getNewMode() == FileMode.GITLINK || diff.getOldMode() == FileMode.GITLINK) {
                return new SubModuleBuilder(i18nHelper);
            }
            switch (diff.getChangeType()) {
                case ADD:
                    builder = new AddBuilder(i18nHelper, diffSizeThreshold, fromEncoding);
                    break;
                case MODIFY:
                    builder = new ModifyBuilder(i18nHelper, diffSizeThreshold, fromEncoding);
                    break;
                case DELETE:
                    builder = new DeleteBuilder(i18nHelper, diffSizeThreshold, fromEncoding);
                    break;
                // RENAME and COPY entries, among others, end here with an exception.
                default:
                    throw new UnsupportedOperationException("Change type not supported");
            }
            // Every non-submodule builder gets the same four settings before it is returned.
            builder.setComparator(comparator);
            builder.setDiff(diff);
            builder.setDiffAlgorithm(diffAlgorithm);
            builder.setSource(source);
            return builder;
        }
    }
}
