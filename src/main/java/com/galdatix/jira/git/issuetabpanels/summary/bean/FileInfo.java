/*
 * Describes one file in a change summary: its path, line counts before and after, lines added,
 * changed and deleted, the first and last commit as strings, repository id, comment count and
 * added, deleted or diff-enabled flags. Jackson reads and writes it through its getters and
 * setters.
 */
package com.galdatix.jira.git.issuetabpanels.summary.bean;

import com.alnodex.common.git.diff.FileNameUtils;
import com.alnodex.common.git.diff.bean.HasLineCounts;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * ignoreUnknown=true lets Jackson read JSON with extra properties without failing. This includes
 * filename and folder, which have getters but no setters and so come back as unknown when this
 * class's own output is read.
 */
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown=true)
public class FileInfo implements HasLineCounts {

	private String path;
	private String folder;
	private String filename;

	/**
	 * All five line counters start at zero rather than null, so an instance that is never filled
	 * in still reports 0 for each.
	 */
	private Long beginningLines = 0L;
	private Long endingLines = 0L;
	private Long linesAdded = 0L;
	private Long linesChanged = 0L;
	private Long linesDeleted = 0L;
	
	/**
	 * Commits are kept as strings here, unlike ChangeInterval, which holds RevCommit objects.
	 */
	private String firstCommit;
	private String lastCommit;

	private Integer repositoryId;
	/**
	 * No default value, so the count stays null until setCommentsCount is called, unlike the
	 * zero-initialised line counters.
	 */
	private Integer commentsCount;
	
	private boolean isDeleted;
	private boolean isAdded;
	private boolean isDiffEnabled;

	public String getPath() {
		return path;
	}

	/**
	 * Setting the path also refreshes the cached filename and folder, both split out of the new
	 * path by FileNameUtils.
	 */
	public void setPath(String path) {
		this.path = path;
		this.filename = FileNameUtils.extractFilename(getPath());
		this.folder = FileNameUtils.extractFolder(getPath());
	}

	public Long getBeginningLines() {
		return beginningLines;
	}

	public void setBeginningLines(Long beginningLines) {
		this.beginningLines = beginningLines;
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

	public Long getEndingLines() {
		return endingLines;
	}

	public void setEndingLines(Long endingLines) {
		this.endingLines = endingLines;
	}

	public String getFirstCommit() {
		return firstCommit;
	}

	public void setFirstCommit(String firstCommit) {
		this.firstCommit = firstCommit;
	}

	public String getLastCommit() {
		return lastCommit;
	}

	public void setLastCommit(String lastCommit) {
		this.lastCommit = lastCommit;
	}

	public Integer getRepositoryId() {
		return repositoryId;
	}

	public void setRepositoryId(Integer repositoryId) {
		this.repositoryId = repositoryId;
	}

	public void setDeleted(boolean isDeleted) {
		this.isDeleted = isDeleted;
	}

	public boolean isDeleted() {
		return isDeleted;
	}

	public void setAdded(boolean isAdded) {
		this.isAdded = isAdded;
	}

	public boolean isAdded() {
		return isAdded;
	}

	public boolean isDiffEnabled() {
		return isDiffEnabled;
	}

	public void setDiffEnabled(boolean isDiffEnabled) {
		this.isDiffEnabled = isDiffEnabled;
	}

	/**
	 * Computed from path on every call rather than read from the filename field. The result
	 * therefore always follows the current path, for example after Jackson sets path alone.
	 */
	public String getFilename() {
		return FileNameUtils.extractFilename(getPath());
	}
	
	public String getFolder() {
		return FileNameUtils.extractFolder(getPath());
	}
	
	public Integer getCommentsCount() {
		return commentsCount;
	}

	public void setCommentsCount(Integer commentsCount) {
		this.commentsCount = commentsCount;
	}


}
