/*
 * Holds one indexed commit of one repository, with the branches it was found on, its changed files
 * and its notes. The static functions extract the repository id or the commit hash for Guava
 * transforms, and BY_DATE_ASC orders revisions by commit time.
 */
package com.galdatix.jira.git.revisions;

import com.google.common.base.Function;
import com.galdatix.jira.git.issuetabpanels.summary.bean.FileInfo;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jgit.revwalk.RevCommit;

public class RevisionInfo implements Revision {
    private static final String BRANCH_DELIMITER = ", ";

    public static final Function<RevisionInfo, Integer> GET_ID = new Function<RevisionInfo, Integer>() {
        @Override
        public Integer apply(RevisionInfo o) {
            return o.getRepositoryId();
        }
    };

    public static final Function<RevisionInfo, String> GET_COMMIT_ID = new Function<RevisionInfo, String>() {
        @Override
        public String apply(RevisionInfo o) {
            return o.getCommit().name();
        }
    };

    public static final Comparator<RevisionInfo> BY_DATE_ASC = new Comparator<RevisionInfo>() {
        @Override
        public int compare(RevisionInfo o1, RevisionInfo o2) {
            // Commit times are in seconds, so the int difference stays small and puts older
            // commits first.
            return o1.getCommit().getCommitTime() - o2.getCommit().getCommitTime();
        }
    };

    private int repositoryId;
    /**
     * A set, so adding the same branch twice keeps one copy.
     */
    private Set<String> branches = new HashSet<String>();
    private RevCommit commit;
    private List<FileInfo> files;
    private Collection<NoteInfo> notes;

    @Override
    public int getRepositoryId() {
        return repositoryId;
    }

    public List<FileInfo> getFiles() {
        return files;
    }

    public void setFiles(List<FileInfo> files) {
        this.files = files;
    }

    public void setRepositoryId(int repositoryId) {
        this.repositoryId = repositoryId;
    }

    /**
     * Returns the live set, so changes made by the caller reach this object.
     */
    public Collection<String> getBranches() {
        return this.branches;
    }

    public void addBranch(String branch) {
        this.branches.add(branch);
    }

    public RevCommit getCommit() {
        return commit;
    }

    public void setCommit(RevCommit commit) {
        this.commit = commit;
    }

    /**
     * Takes the union of both branch sets; the other object's commit, files and notes are left
     * out.
     */
    public void mergeBranchInfo(RevisionInfo anotherRevisionInfo) {
        // Merge branches from anotherRevisionInfo
        this.branches.addAll(anotherRevisionInfo.getBranches());
    }

    public Collection<NoteInfo> getNotes() {
        return notes;
    }

    public void setNotes(Collection<NoteInfo> notes) {
        this.notes = notes;
    }
}
