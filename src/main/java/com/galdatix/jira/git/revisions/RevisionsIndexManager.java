/*
 * Declares read and write operations on the revision index. The read methods find commits by
 * repository and hash, project, version, combined filters, issues, branches or notes, and they
 * list branch names and issue keys. The write methods update branch and note entries for a
 * repository and apply commit issue changes. IssuesData pairs the issue keys and issue ids that a
 * query returns.
 */
package com.galdatix.jira.git.revisions;

import com.atlassian.jira.issue.index.IndexException;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import com.galdatix.jira.git.gitmanager.SingleGitManager;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.document.Document;

public interface RevisionsIndexManager extends IndexManager {

    /**
     * Returns RevisionInfo for given repositoryId and commit id.
     *
     * @param repositoryId
     * @param revision     commit id
     * @return initialized RevisionInfo object, contains information about commit
     *         {@code null} if it is unable to find commit in index
     */
    RevisionInfo getLogEntryByRepoAndRevision(int repositoryId, String revision, ApplicationUser user) throws IndexException, IOException;

    IssuesData getRevisionIssuesByRepoAndRevision(int repositoryId, String revision, ApplicationUser user) throws IndexException, IOException;

    Set<String> getBranchesByRepository(int repositoryId) throws IndexException, IOException;

    List<RevisionInfo> getLogEntriesByProject(Collection<String> projectKeys, ApplicationUser user, int maxCount) throws IndexException, IOException;

    List<RevisionInfo> getLogEntriesByFilters(Collection<String> projectKeys, Set<String> authors, Set<String> branches, Set<String> files, Set<String> issues, ApplicationUser user, int maxCount, Collection<Integer> repoIds) throws IndexException, IOException;

    List<RevisionInfo> getLogEntriesByVersion(Version version, ApplicationUser user, int maxCount) throws IndexException, IOException;

    List<RevisionInfo> getLogEntriesByIssues(Collection<String> issueKeys) throws IndexException, IOException;

    RevisionInfo hasLogEntriesByIssues(Collection<String> issueKeys) throws IndexException, IOException;

    void updateBranchIndex(int repoId, String branchName, Map<String, String> commitIssuesByIndex, SingleGitManager gitManager, Collection<CommitProcessor> commitProcessors) throws IOException, IndexException;

    void updateNotesIndex(List<NoteInfo> notes, SingleGitManager gitManager) throws IndexException, IOException;

    void applyLatestCommitIssueChanges(SingleGitManager gitManager) throws IOException;

    IssuesData getIssueDataByBranches(Set<String> branchNames) throws IndexException, IOException;

    Set<String> getAllIssueKeys() throws IndexException, IOException;

    RevisionInfo getLogEntryByNote(int repoId, NoteInfo note) throws IndexException, IOException;

    List<NoteInfo> getNotes(int repoId, String commitId) throws IndexException, IOException;

    /**
     * Returns a raw Lucene Document rather than a RevisionInfo.
     */
    @Deprecated
    Document getFirstByRevisionAndTime(String revision, Integer time) throws IOException, IndexException;

    /**
     * Stores the two sets it is given without copying them, and the getters return those same
     * sets, so changes made by either side are shared.
     */
    public static class IssuesData {
        final Set<String> issueKeys;
        final Set<String> issueIds;

        public IssuesData(Set<String> issueKeys, Set<String> issueIds) {
            this.issueKeys = issueKeys;
            this.issueIds = issueIds;
        }

        public Set<String> getIssueKeys() {
            return issueKeys;
        }

        public Set<String> getIssueIds() {
            return issueIds;
        }
    }
}
