/*
 * Plugin upgrade step that walks every configured Git repository and marks as global each one that
 * has no project mapping and no Git viewer enabled. The upgrade framework reads getBuildNumber and
 * getPluginKey to decide when to run doUpgrade. doUpgrade asks the mapping manager for each
 * repository's project ids and sets the repository's global flag on the manager itself.
 */
package com.galdatix.jira.git.plugin.upgrade;

import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;
import com.galdatix.jira.git.BuildProperties;
import com.galdatix.jira.git.gitmanager.GitManager;
import com.galdatix.jira.git.gitmanager.MultipleGitRepositoryManager;
import com.galdatix.jira.git.gitviewer.configuration.ProjectMappingManager;

import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

public class ProjectMappingUpgradeTask implements PluginUpgradeTask{
	private static Logger log = Logger.getLogger(ProjectMappingUpgradeTask.class);
	
	private final MultipleGitRepositoryManager multipleGitRepositoryManager;
	private final ProjectMappingManager projectMappingManager;
	private final BuildProperties buildProperties;
	
	public ProjectMappingUpgradeTask(MultipleGitRepositoryManager multipleGitRepositoryManager, ProjectMappingManager projectMappingManager, BuildProperties buildProperties) {
		this.multipleGitRepositoryManager = multipleGitRepositoryManager;
		this.projectMappingManager = projectMappingManager;
		this.buildProperties = buildProperties;
	}

	/**
	 * Build number 1 puts this step first in the plugin's upgrade sequence, so any later step
	 * needs a higher number.
	 */
	public int getBuildNumber() {
		return 1;
	}

	public String getShortDescription() {
		return "Converts empty associations to 'associate to All' setting";
	}

	public Collection<Message> doUpgrade() throws Exception {
		System.out.println(">>>>>>>>>>>>>>>>Running project mapping upgrade task...");
		for (GitManager gitManager : this.multipleGitRepositoryManager.getGitManagerList()) {
			List<Long> projects = projectMappingManager.getMappingProjectsForRepository(gitManager.getId());
			// A null list and an empty list both count as unmapped. Repositories with the viewer
			// enabled are left alone even when unmapped, and repositories with at least one
			// project keep their mapping.
			if(!gitManager.isGitViewerEnabled() && (projects == null || projects.isEmpty())) {
				gitManager.setGlobal(true);
			}
		}	
		return null;		
	}

	/**
	 * Ties the step to the plugin key from the build properties.
	 */
	public String getPluginKey() {
		return buildProperties.getPluginKey();
	}

}
