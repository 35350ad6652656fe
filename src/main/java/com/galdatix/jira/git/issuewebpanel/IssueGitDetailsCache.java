/*
 * Keeps one RepoIssueGitDetailsCache per repository id and lets callers clear one repository,
 * clear all, or clear only when the master branch, branches or tags have changed.
 */
package com.galdatix.jira.git.issuewebpanel;

import java.util.Map;

public interface IssueGitDetailsCache {
	
	RepoIssueGitDetailsCache getCache(Integer repoId);
	
	void invalidateCache(Integer repoId);
	
	void invalidateAll();
	
	void invalidateIfNeeded(Integer repoId, String masterBranch, Map<String, String> branches, Map<String, String> tags);
}
