/*
 * Summarises one repository for display: its id and display name, the commit count, the first and
 * last commit as a ChangeInterval, when it was last indexed and whether indexing is running.
 */
package com.galdatix.jira.git.issuetabpanels.summary.bean;

import java.util.Date;

public class RepositoryInfo {

	private ChangeInterval changeInterval;
	/**
	 * A primitive int, so the count reads 0 until set.
	 */
	private int commitsNumber;
	private int repoId;
	private String displayName;
	private Date lastIndexedDate;
	/**
	 * A boxed Boolean that stays null until setIndexing is called. isIndexing can then return
	 * null, and unboxing that result to a primitive boolean would throw.
	 */
	private Boolean mIsIndexing;
	
	public Boolean isIndexing() {
		return mIsIndexing;
	}

	public void setIndexing(Boolean isIndexing) {
		this.mIsIndexing = isIndexing;
	}

	public Date getLastIndexedDate() {
		return lastIndexedDate;
	}

	public void setLastIndexedDate(Date lastIndexedDate) {
		this.lastIndexedDate = lastIndexedDate;
	}

	public int getRepoId() {
		return repoId;
	}

	public void setRepoId(int id) {
		this.repoId = id;
	}

	public ChangeInterval getChangeInterval() {
		return changeInterval;
	}

	public void setChangeInterval(ChangeInterval changeInterval) {
		this.changeInterval = changeInterval;
	}


	public int getCommitsNumber() {
		return commitsNumber;
	}

	public void setCommitsNumber(int commitsNumber) {
		this.commitsNumber = commitsNumber;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	
}
