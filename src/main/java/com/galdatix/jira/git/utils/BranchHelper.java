/*
 * Builds branch and tag lists for one repository manager. Each name is paired with its head
 * commit, names whose commit lookup returns null are dropped, and the pairs are sorted newest
 * commit first. When revision indexing is on, branch names come from the persisted list. Otherwise
 * they are read from the repository itself.
 */
package com.galdatix.jira.git.utils;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.galdatix.jira.git.gitmanager.SingleGitManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.eclipse.jgit.revwalk.RevCommit;

public class BranchHelper {

    @JsonAutoDetect
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class BranchPair implements Comparable<BranchPair> {
        private String branch;
        private String commitId;
        @JsonIgnore
        private RevCommit commit;

        /**
         * Used for JSON deserialization. It leaves commit null, so such instances can't be passed
         * to compareTo.
         */
        public BranchPair() {
        }

        public BranchPair(String branch, RevCommit commit) {
            this.branch = branch;
            this.commit = commit;
            // Stores the commit's full hex id as a string so it can be serialized without the
            // RevCommit.
            this.commitId = commit.getId().getName();
        }

        public String getBranch() {
            return branch;
        }

        public void setBranch(String branch) {
            this.branch = branch;
        }

        public String getCommitId() {
            return commitId;
        }

        public void setCommitId(String commitId) {
            this.commitId = commitId;
        }

        @Override
        public int compareTo(BranchPair o) {
            // Negating the difference in commit times (seconds) orders newer commits first. For
            // example, times 200 and 100 give -100, so the newer pair sorts ahead.
            return -(commit.getCommitTime() - o.commit.getCommitTime());
        }
    }

    public static Collection<BranchPair> listTagPairs(SingleGitManager singleGitManager) {
        List<BranchPair> branchPairs = new ArrayList<BranchPair>();

        // The map's keys are tag names. The values are not used here.
        Map<String, String> sortedBranches = singleGitManager.getTags();
        for (Map.Entry<String, String> branchEntry : sortedBranches.entrySet()) {
            RevCommit  commit = singleGitManager.getLogEntryByTag(branchEntry.getKey());

            if (commit != null) {
                branchPairs.add(new BranchPair(branchEntry.getKey(), commit));
            }
        }

        Collections.sort(branchPairs);

        return branchPairs;
    }

    public static Collection<BranchPair> listBranchPairs(SingleGitManager singleGitManager) {
        // Without revision indexing there is no persisted list, so branches are read from the
        // repository.
        if (!singleGitManager.isRevisionIndexing()) {
        	return listBranchPairsFromGit(singleGitManager);
        }
        Collection<String> persistedBranches = singleGitManager.getPersistedBranches();

        List<BranchPair> branchPairs = new ArrayList<BranchPair>();

        for(String branch : persistedBranches){
        	RevCommit commit = singleGitManager.getLogEntryByBranch(branch);

            if (commit != null) {
                branchPairs.add(new BranchPair(branch, commit));
            }
        }

        Collections.sort(branchPairs);

        return branchPairs;
    }

    public static Collection<BranchPair> listBranchPairsFromGit(SingleGitManager singleGitManager) {
    	List<BranchPair> branchPairs = new ArrayList<BranchPair>();

    	Map<String, String> sortedBranches = singleGitManager.getBranches();
        for (Map.Entry<String, String> branchEntry : sortedBranches.entrySet()) {
            RevCommit commit = singleGitManager.getLogEntryByBranch(branchEntry.getKey());
            if (commit != null) {
                branchPairs.add(new BranchPair(branchEntry.getKey(), commit));
            }
        }

        Collections.sort(branchPairs);

        return branchPairs;
    }


    /**
     * Two orderings are produced. Without indexing, the result is branch names plus tag names
     * sorted alphabetically. With indexing, it is persisted branch names only, ordered newest
     * commit first.
     */
    public static Collection<String> listBranches(SingleGitManager singleGitManager) {
        if (!singleGitManager.isRevisionIndexing()) {
            List<String> sortedBranches = new ArrayList<String>(singleGitManager.getBranches().keySet());
            sortedBranches.addAll(new ArrayList<String>(singleGitManager.getTags().keySet()));
            Collections.sort(sortedBranches);
            return sortedBranches;
        }
    	Collection<String> persistedBranches = singleGitManager.getPersistedBranches();
        List<BranchPair> commits = new ArrayList<BranchPair>();
        for(String branch : persistedBranches){
            RevCommit commit = singleGitManager.getLogEntryByBranch(branch);
            if (commit != null) {
            	commits.add(new BranchPair(branch, commit));
            }
        }
    	Collections.sort(commits);
        // Guava's transform returns a lazy view over the sorted list that maps each pair to its
        // branch name.
        return Collections2.transform(commits, new Function<BranchPair, String>() {
            @Override
            public String apply(BranchPair s) {
                return s.branch;
            }
        });
    }
}
