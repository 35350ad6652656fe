/*
 * Tracks the earliest and latest commit in a set of JGit commits, compared by commit time. Callers
 * pass commits one at a time to mayBeSetAsFirstOrLastCommit, and the two fields are read through
 * the getters afterwards.
 */
package com.galdatix.jira.git.issuetabpanels.summary.bean;

import org.eclipse.jgit.revwalk.RevCommit;

public class ChangeInterval {

	private RevCommit firstCommit;
	private RevCommit lastCommit;

	public RevCommit getFirstCommit() {
		return firstCommit;
	}

	public void setFirstCommit(RevCommit firstCommit) {
		this.firstCommit = firstCommit;
	}

	public RevCommit getLastCommit() {
		return lastCommit;
	}

	public void setLastCommit(RevCommit lastCommit) {
		this.lastCommit = lastCommit;
	}

	/**
	 * The comparisons are strict, so on a tie in commit time the commit already held stays. The
	 * first commit passed fills both fields at once, because both start null.
	 */
	public void mayBeSetAsFirstOrLastCommit(RevCommit commit) {
		if ((firstCommit == null) ||
				(firstCommit.getCommitTime() > commit.getCommitTime())) {
			firstCommit = commit;
		}
		if ((lastCommit == null) ||
				(lastCommit.getCommitTime() < commit.getCommitTime())) {
			lastCommit = commit;
		}
	}
}
