/*
 * Holds one developer's name, identity, profile URL and Jira-user flag, together with added,
 * changed and deleted line counts exposed through HasLineCounts.
 */
package com.galdatix.jira.git.issuetabpanels.summary.bean;

import com.alnodex.common.git.diff.bean.HasLineCounts;

public class DeveloperInfo implements HasLineCounts {

	private String developerName;
	private String identity;
	private String profileUrl;

	/**
	 * The counters start at zero rather than null, so a fresh instance reports 0 for each count. A
	 * setter called with null replaces that zero with null.
	 */
	private Long linesAdded = 0L;
	private Long linesChanged = 0L;
	private Long linesDeleted = 0L;
	
	/**
	 * Defaults to false until set. The getter is named isJiraUser, but the setter is
	 * setIsJiraUser, so anything that matches these accessors by property name sees two different
	 * names.
	 */
	private boolean isJiraUser;

	public String getDeveloperName() {
		return developerName;
	}

	public void setDeveloperName(String developerName) {
		this.developerName = developerName;
	}

	public String getIdentity() {
		return identity;
	}

	public void setIdentity(String identity) {
		this.identity = identity;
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

	public boolean isJiraUser() {
		return isJiraUser;
	}

	public void setIsJiraUser(boolean isJiraUser) {
		this.isJiraUser = isJiraUser;
	}

	public String getProfileUrl() {
		return profileUrl;
	}

	public void setProfileUrl(String profileUrl) {
		this.profileUrl = profileUrl;
	}
}
