package com.galdatix.jira.git.revisions;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Methods to parse the `issueCommitChanges.txt` file.
 */
public interface CommitIssueChangesService {
    /**
     * Append-only log, one JSON change per line, written by writeChange.
     */
    public static final String COMMIT_ISSUE_CHANGES_LOG_FILENAME = "issueCommitChanges.txt";

    public long getLength() throws IOException;


    public AggregatedResult getAggAll() throws IOException;

    /**
     * Changes grouped by commit hash. The implementation keeps the last result in memory
     * while the file length is unchanged (files are append only).
     */
    public static class AggregatedResult {
        public Map<String, List<CommitIssueChange>> changes;
        /**
         * Log length at the time of reading; the implementation uses it as the cache key.
         */
        public long fileLength;

        public AggregatedResult(Map<String, List<CommitIssueChange>> changes, long fileLength) {
            this.changes = changes;
            this.fileLength = fileLength;
        }

        /**
         * Returned instead of an aggregate when the log exceeds MAX_CACHED_LOG_SIZE. changes is
         * null, so callers must check for this marker before reading the map.
         */
        public static final AggregatedResult LARGE = new AggregatedResult(null, Long.MAX_VALUE);
    }

    public ReadResult readAll() throws IOException;

    /**
     * Skips this many bytes first, so passing a previous fileLength reads only lines appended
     * since then.
     */
    public ReadResult readTail(long numberOfSkippedBytes) throws IOException;


    public static class ReadResult {
        public List<CommitIssueChange> changes;
        public long fileLength;

        public ReadResult(List<CommitIssueChange> changes, long fileLength) {
            this.changes = changes;
            this.fileLength = fileLength;
        }
    }

    /**
     *
     * @param addedOrDeleted <code>CommitIssueChange.ADDED</code> or <code>CommitIssueChange.DELETED</code>
     */
    public boolean writeChange(String author, String issueKey, String commitHash, boolean addedOrDeleted, int time) throws IOException;

    /**
     * Log file size above which the aggregated changes are not calculated and cached.
     */
    public long MAX_CACHED_LOG_SIZE = 1024 * 128; // 128kB
}
