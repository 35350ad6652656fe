/*
 * Declares a builder for an added file whose entry has only a new side, so the base class diffs
 * empty old text against it.
 */
package com.alnodex.common.git.diff.builder;

import com.alnodex.common.i18n.I18nHelper;

/**
 * A file added by the change: every line of the new blob is an added line.
 */
public class AddBuilder extends CodeDiffBuilder {

    public AddBuilder(I18nHelper i18nHelper, int diffSizeThreshold, String fromEncoding) {
        super(i18nHelper, diffSizeThreshold, fromEncoding, false, true);
    }
}
