/*
 * Aggregates totals for a summary: the first and last commit dates, added, changed and deleted
 * line counts (through HasLineCounts), and counts of commits, comments, and files added, changed
 * and deleted.
 */
package com.galdatix.jira.git.issuetabpanels.summary.bean;

import com.alnodex.common.git.diff.bean.HasLineCounts;

import java.util.Date;

public class TotalInfo implements HasLineCounts {

	/**
	 * Both dates have no default and stay null until set, for example when there are no commits.
	 */
	private Date firstCommitDate;
	private Date lastCommitDate;

	/**
	 * The line counters start at zero, so totals built by adding to them through the getters and
	 * setters begin from 0, not null. Passing null to a setter would undo that, and later unboxing
	 * of the value would throw.
	 */
	private Long linesAdded = 0L;
	private Long linesChanged = 0L;
	private Long linesDeleted = 0L;
	
	/**
	 * The commit, comment and file counters likewise start at 0. For example, a summary with no
	 * files reports filesAdded, filesChanged and filesDeleted as 0.
	 */
	private Integer commitCount = 0;
	private Integer commentCount = 0;
	private Integer filesAdded = 0;
	private Integer filesChanged = 0;
	private Integer filesDeleted = 0;
	
	public Date getFirstCommitDate() {
		return firstCommitDate;
	}

	public void setFirstCommitDate(Date firstCommitDate) {
		this.firstCommitDate = firstCommitDate;
	}

	public Date getLastCommitDate() {
		return lastCommitDate;
	}

	public void setLastCommitDate(Date lastCommitDate) {
		this.lastCommitDate = lastCommitDate;
	}

	public Long getLinesAdded() {
		return linesAdded;
	}

	public void setLinesAdded(Long linesAdded) {
		this.linesAdded = linesAdded;
	}

	public Long getLinesChanged() {
		return linesChanged;
	}

	public void setLinesChanged(Long linesChanged) {
		this.linesChanged = linesChanged;
	}

	public Long getLinesDeleted() {
		return linesDeleted;
	}

	public void setLinesDeleted(Long linesDeleted) {
		this.linesDeleted = linesDeleted;
	}

	public Integer getFilesAdded() {
		return filesAdded;
	}

	public void setFilesAdded(Integer filesAdded) {
		this.filesAdded = filesAdded;
	}

	public Integer getFilesChanged() {
		return filesChanged;
	}

	public void setFilesChanged(Integer filesChanged) {
		this.filesChanged = filesChanged;
	}

	public Integer getFilesDeleted() {
		return filesDeleted;
	}

	public void setFilesDeleted(Integer filesDeleted) {
		this.filesDeleted = filesDeleted;
	}

	public Integer getCommitCount() {
		return commitCount;
	}

	public void setCommitCount(Integer commitCount) {
		this.commitCount = commitCount;
	}

	public Integer getCommentCount() {
		return commentCount;
	}

	public void setCommentCount(Integer commentCount) {
		this.commentCount = commentCount;
	}

}
