/*
 * One repository's cache of issue-page Git details: branch info by name, tag results keyed by
 * issue-key set and tag limit, and a tags topology, with full invalidation or invalidation driven
 * by the current branch and tag tips.
 */
package com.galdatix.jira.git.issuewebpanel;

import com.galdatix.jira.git.TagsTopology;
import com.galdatix.jira.git.rest.issuewebpanel.BranchInfo;
import com.galdatix.jira.git.rest.issuewebpanel.TagsInfo;

import java.util.Map;
import java.util.Set;

public interface RepoIssueGitDetailsCache {
	TagsTopology getTagsTopology();

	void putTagsTopology(TagsTopology tagsTopologyCache);

	TagsInfo getTags(Set<String> jiraIssueKeys, int tagsNumber);

	void invalidateFully();

	void putTags(Set<String> jiraIssueKeys, int tagsNumber, TagsInfo res);

	BranchInfo getBranchInfo(String branch);

	void putBranchInfo(String branch, BranchInfo res);

	void invalidateIfNeeded(String masterBranch, Map<String, String> resBranches, Map<String, String> resTags);
}
