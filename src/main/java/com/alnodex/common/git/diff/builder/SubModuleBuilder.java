/*
 * Answers a fixed message hunk for a gitlink entry. buildDiffs is overridden, so no blob is read
 * and no source, entry or algorithm needs setting.
 */
package com.alnodex.common.git.diff.builder;

import com.alnodex.common.git.diff.bean.CodeDiff;
import com.alnodex.common.i18n.I18nHelper;

import java.util.List;

/**
 * A submodule (gitlink) entry has no text of its own in this repository, so its diff is one hunk
 * with a message line.
 */
public class SubModuleBuilder extends CodeDiffBuilder {

    public SubModuleBuilder(I18nHelper i18nHelper) {
        super(i18nHelper, 0, null, false, false);
    }

    @Override
    public List<CodeDiff> buildDiffs() {
        return messageDiff(SUBMODULE_KEY, false);
    }
}
