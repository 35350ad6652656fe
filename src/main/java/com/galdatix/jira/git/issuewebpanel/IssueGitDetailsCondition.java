/*
 * Decides whether to show the Git details panel for a project. The panel appears only when the
 * current user has read access for the project and at least one repository is mapped to it.
 */
package com.galdatix.jira.git.issuewebpanel;

import com.atlassian.jira.project.Project;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;
import com.galdatix.jira.git.GitPluginPermissionManager;
import com.galdatix.jira.git.gitmanager.MultipleGitRepositoryManager;

import java.util.Map;

public class IssueGitDetailsCondition implements Condition {

	private final MultipleGitRepositoryManager gitRepositoryManager;
	private final GitPluginPermissionManager gitPluginPermissionManager;

	public IssueGitDetailsCondition(MultipleGitRepositoryManager gitRepositoryManager, GitPluginPermissionManager gitPluginPermissionManager) {
		this.gitRepositoryManager = gitRepositoryManager;
		this.gitPluginPermissionManager = gitPluginPermissionManager;
	}

	@Override
	public boolean shouldDisplay(Map<String, Object> map) {
		// The context must carry a Project under "project". The repository lookup runs only when
		// the access check passes, because && short-circuits.
		Project project = (Project)map.get("project");
		return	gitPluginPermissionManager.hasReadAccessByProject(project.getId(), gitPluginPermissionManager.getCurrentUser()) && 
				!gitRepositoryManager.getMappingRepositoriesForProject(project.getId(), true).isEmpty();  
	}

	@Override
	public void init(Map<String, String> map) throws PluginParseException {
	}
}
