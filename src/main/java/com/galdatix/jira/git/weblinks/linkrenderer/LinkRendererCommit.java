/*
 * Exposes a commit's id, its parent ids as strings and its branch records to GitLinkRenderer
 * methods.
 */
package com.galdatix.jira.git.weblinks.linkrenderer;

import com.galdatix.jira.git.issuetabpanels.changes.RevisionData;

import java.util.Collection;
import java.util.List;

public interface LinkRendererCommit {

	String getCommitId();

	List<String> getParents();

	Collection<RevisionData.BranchData> getBranches();

}
