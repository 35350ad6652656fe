/*
 * Names the per-project boolean issue-tab settings; each constant carries a string name returned
 * by getName.
 */
package com.galdatix.jira.git.globalsettings;

public enum ProjectSettingsField {
	SHOW_CODE_REVIEW_ISSUE_TAB("showCodeReviewIssueTab"),
	SHOW_COMMITS_ISSUE_TAB("showCommitsIssueTab"),
	SHOW_ROLL_UP_ISSUE_TAB("showRollUpIssueTab");
	private final String name;

	ProjectSettingsField(String name) {
		this.name = name;
	}
	
	public String getName() {
		return this.name;
	}
}
