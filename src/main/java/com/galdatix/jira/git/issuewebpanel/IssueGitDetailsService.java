/*
 * Contract for issue-level Git details. Lookups keyed by issue key return panel info, tags or
 * merge requests and declare IndexException and IOException. Per-repository branch lookups by id
 * and branch name declare no checked exceptions.
 */
package com.galdatix.jira.git.issuewebpanel;

import com.atlassian.jira.issue.index.IndexException;
import com.galdatix.jira.git.integration.model.MergeRequest;
import com.galdatix.jira.git.rest.issuewebpanel.BranchInfo;
import com.galdatix.jira.git.rest.issuewebpanel.IssueWebPanelInfo;
import com.galdatix.jira.git.rest.issuewebpanel.TagsInfo;

import java.io.IOException;
import java.util.List;

public interface IssueGitDetailsService {

	IssueWebPanelInfo getBranches(String issueKey) throws IndexException, IOException;
	
	BranchInfo getBranchInfo(int repoId, String branchName);
	
	void duplicateBranchInfo(int repoId, String sourceBranchName, String targetBranchName);
	
	TagsInfo getTags(String issueKey, Integer repoId) throws IndexException, IOException;

	List<MergeRequest> getMergeRequests(String issueKey) throws IndexException, IOException;

	void invalidateCaches();

}
