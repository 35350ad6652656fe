/*
 * A DiffResult that also carries an error message, so a failure can be returned wherever a diff
 * result is expected.
 */
package com.galdatix.jira.git.diff;

import com.alnodex.common.git.diff.bean.DiffResult;
import com.alnodex.common.git.diff.bean.SourceFile;

import java.util.Collections;
import java.util.List;

public class ErrorDiffResult extends DiffResult {

    private String errorMessage;

    public ErrorDiffResult(boolean truncated, long diffSizeThreshold, List<SourceFile> diff, String errorMessage) {
        super(truncated, diffSizeThreshold, diff);
        this.errorMessage = errorMessage;
    }

    /**
     * Builds a result with no files, marked truncated with a zero size threshold, whose only
     * content is the message.
     */
    public ErrorDiffResult(String error) {
        super(true, 0, Collections.<SourceFile>emptyList());
        this.errorMessage = error;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
