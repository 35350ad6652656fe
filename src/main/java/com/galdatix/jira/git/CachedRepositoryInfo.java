/*
 * Pairs a repository id with a mutable Info record of indexing progress. The Info is never null,
 * because both the three-argument constructor and setInfo replace a null with an empty Info, so
 * callers can chain getInfo() without a check. The scalar fields of Info are volatile, so a value
 * set by one thread is seen by others. The branch map is guarded separately by its synchronized
 * wrapper.
 */
package com.galdatix.jira.git;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Indexing state of one repository kept between runs: when it was last indexed, the last indexed
 * ref and commit date, the last indexed revision of each branch and how far the commit-issue
 * changes file has been read. Stored as JSON by IndexedRevisionsCacheManagerImpl, so both classes
 * keep bean getters and setters.
 */
public class CachedRepositoryInfo {

    /**
     * The cached values. A null value means "not known yet".
     */
    public static class Info {
        private volatile Long lastIndexedDate;
        private volatile String lastIndexedRef;
        private volatile Long lastCommitDate;
        /**
         * Unlike the other fields this one is primitive, so it starts at 0 and can never be null.
         */
        private volatile long lastSizeOfIssueCommitChangesFile;
        /**
         * Branch name to its last indexed revision id. The value may be null (a branch known but
         * not indexed yet), so a synchronized HashMap is used rather than a ConcurrentHashMap.
         */
        private volatile Map<String, String> indexedBranches = newBranchMap(null);

        public Info() {
        }

        private static Map<String, String> newBranchMap(Map<String, String> content) {
            // The result is always a fresh HashMap filled from the argument, so later changes to
            // the caller's map never reach the Info.
            Map<String, String> map = new HashMap<String, String>();
            if (content != null) {
                map.putAll(content);
            }
            // Single calls on the wrapper are synchronized, but iterating over it, as in a JSON
            // write, still needs a synchronized block on the map itself.
            return Collections.synchronizedMap(map);
        }

        public Long getLastIndexedDate() {
            return lastIndexedDate;
        }

        public void setLastIndexedDate(Long lastIndexedDate) {
            this.lastIndexedDate = lastIndexedDate;
        }

        public String getLastIndexedRef() {
            return lastIndexedRef;
        }

        public void setLastIndexedRef(String lastIndexedRef) {
            this.lastIndexedRef = lastIndexedRef;
        }

        public Long getLastCommitDate() {
            return lastCommitDate;
        }

        public void setLastCommitDate(Long lastCommitDate) {
            this.lastCommitDate = lastCommitDate;
        }

        public long getLastSizeOfIssueCommitChangesFile() {
            return lastSizeOfIssueCommitChangesFile;
        }

        public void setLastSizeOfIssueCommitChangesFile(long lastSizeOfIssueCommitChangesFile) {
            this.lastSizeOfIssueCommitChangesFile = lastSizeOfIssueCommitChangesFile;
        }

        /**
         * The live map: changes made through it are kept.
         */
        public Map<String, String> getIndexedBranches() {
            return indexedBranches;
        }

        /**
         * Copies the given entries into a new modifiable map.
         */
        public void setIndexedBranches(Map<String, String> indexedBranches) {
            // A null argument gives an empty map, never null, so getIndexedBranches never returns
            // null.
            this.indexedBranches = newBranchMap(indexedBranches);
        }
    }

    private Integer id;
    private Info info;

    /**
     * For JSON reading.
     */
    public CachedRepositoryInfo() {
        // The id stays null until setId is called.
        this(null, new Info());
    }

    public CachedRepositoryInfo(Integer id) {
        this(id, new Info());
    }

    public CachedRepositoryInfo(Integer id, Info info) {
        this.id = id;
        this.info = info != null ? info : new Info();
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Info getInfo() {
        return info;
    }

    public void setInfo(Info info) {
        this.info = info != null ? info : new Info();
    }
}
