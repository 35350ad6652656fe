/*
 * Lazily creates a RepoIssueGitDetailsCache for each repository id in a HashMap and forwards
 * invalidation to the per-repository caches.
 */
package com.galdatix.jira.git.issuewebpanel;

import java.util.HashMap;
import java.util.Map;

public class IssueGitDetailsCacheImpl implements IssueGitDetailsCache {
	private final Map<Integer, RepoIssueGitDetailsCache> caches = new HashMap<Integer, RepoIssueGitDetailsCache>();

	@Override
	public synchronized RepoIssueGitDetailsCache getCache(Integer repoId) {
		RepoIssueGitDetailsCache cache = caches.get(repoId);
		if (null == cache) {
			cache = new RepoIssueGitDetailsCacheImpl(); 
			caches.put(repoId, cache);
		}
		return cache;
	}

	@Override
	public synchronized void invalidateCache(Integer repoId) {
		RepoIssueGitDetailsCache cache = caches.get(repoId);
		if (null != cache) {
			cache.invalidateFully();
		}
	}

	@Override
	public void invalidateAll() {
		for (RepoIssueGitDetailsCache cache : caches.values()) {
			cache.invalidateFully();
		}
	}

	@Override
	public void invalidateIfNeeded(Integer repoId, String masterBranch, Map<String, String> branches, Map<String, String> tags) {
		getCache(repoId).invalidateIfNeeded(masterBranch, branches, tags);
	}
}
