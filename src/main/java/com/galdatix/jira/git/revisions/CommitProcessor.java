/*
 * Lets a caller pass commits to a processor one at a time, each with its branch, repository
 * manager and flags. A separate per-repository step then receives the index manager and the
 * progress monitor.
 */
package com.galdatix.jira.git.revisions;

import com.atlassian.jira.issue.index.IndexException;
import com.galdatix.jira.git.gitmanager.SingleGitManager;

import java.io.IOException;

import org.eclipse.jgit.revwalk.RevCommit;

public interface CommitProcessor {
    void processLogEntry(RevCommit logEntry, String branchName, SingleGitManager singleGitManager, CommitProperties properties) throws IndexException;

    void runFinalTaskForRepository(SingleGitManager singleGitManager, GitPluginIndexManager gitPluginIndexManager, ReindexProgressMonitor reindexProgressMonitor) throws IOException;

    /**
     * Flags fixed at construction; CommitIssueCollector reads only newForRepoAndCommit.
     */
    public static class CommitProperties {
        public final boolean issueCommit;
        public final boolean newForRepoAndCommit;
        public final boolean initialIndex;

        public CommitProperties(final boolean issueCommit, final boolean newForRepoAndCommit, final boolean initialIndex) {
            this.issueCommit = issueCommit;
            this.newForRepoAndCommit = newForRepoAndCommit;
            this.initialIndex = initialIndex;
        }
    }
}
