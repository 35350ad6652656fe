/*
 * Declares methods that turn a LinkRendererCommit, a JGit DiffEntry, a branch or a merge request
 * into a String, plus a boolean check on a DiffEntry and the renderer's own type and name.
 */
package com.galdatix.jira.git.weblinks.linkrenderer;

import org.eclipse.jgit.diff.DiffEntry;

public interface GitLinkRenderer {
	
	public String getType();
	
	public boolean hasChangePathFormat(DiffEntry change);
	
	public String getRevisionLinkHtml(LinkRendererCommit revision, String branch);
	
	public String getChangePathLinkHtml(LinkRendererCommit revision, DiffEntry change, Integer number);

	public String getMergeRequestLinkHtml(String mergeRequest);

	public String getBranchLinkHtml(String branch);

	public String getCopySrcLinkHtml(LinkRendererCommit revision, DiffEntry file);

	public String getName();
	
}
