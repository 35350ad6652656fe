/*
 * Declares a builder with both sides, so the base class reads both blobs and diffs them line by
 * line.
 */
package com.alnodex.common.git.diff.builder;

import com.alnodex.common.i18n.I18nHelper;

/**
 * A file changed in place: the edits between the old and the new blob.
 */
public class ModifyBuilder extends CodeDiffBuilder {

    public ModifyBuilder(I18nHelper i18nHelper, int diffSizeThreshold, String fromEncoding) {
        super(i18nHelper, diffSizeThreshold, fromEncoding, true, true);
    }
}
