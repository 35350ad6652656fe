package com.alnodex.common.indexer.indexes;

/**
 * Index filenames, centralized in this class.
 */
public class IndexFilenames {
    /**
     * Renaming a constant means index files already on disk are no longer found.
     */
    public static final String
        ISSUE_PULLREQ_INDEX = "issuePullreqIndex.srt",
        PULLREQ_INDEX = "pullreqIndex.srt"
    ;
}
