/*
 * Declares a builder for a deleted file whose entry has only an old side, so the base class diffs
 * it against empty text.
 */
package com.alnodex.common.git.diff.builder;

import com.alnodex.common.i18n.I18nHelper;

/**
 * A file deleted by the change: every line of the old blob is a deleted line.
 */
public class DeleteBuilder extends CodeDiffBuilder {

    public DeleteBuilder(I18nHelper i18nHelper, int diffSizeThreshold, String fromEncoding) {
        super(i18nHelper, diffSizeThreshold, fromEncoding, true, false);
    }
}
