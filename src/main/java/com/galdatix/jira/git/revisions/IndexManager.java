/*
 * Removal operations on an index, either for a whole repository or for one of its branches.
 */
package com.galdatix.jira.git.revisions;

import com.atlassian.jira.issue.index.IndexException;

import java.io.IOException;

public interface IndexManager {
    void remove(Integer repoId) throws IOException, IndexException;
    void removeEntriesByBranch(Integer repoId, String branchName) throws IOException, IndexException;
}
