/*
 * Declares how per-project settings are read, written and removed, where a boolean field is tied
 * to a collection of project ids.
 */
package com.galdatix.jira.git.globalsettings;

import com.galdatix.jira.git.ao.model.ProjectSettings;

import java.util.Collection;

public interface ProjectSettingsManager {

	/*
	 * API for fetching project-specific settings
	 */
	public ProjectSettings getSettingsOfProject(long projectId);
	public Collection<ProjectSettings> getProjectsForBooleanField(ProjectSettingsField booleanFieldName);
	public Collection<Long> getProjectsIdsForBooleanField(ProjectSettingsField booleanFieldName);
	
	/*
	 * API for setting project-specific settings 
	 */
	
	public void setProjectsForBooleanField(ProjectSettingsField booleanFieldName, Collection<Long> projectsIds);
	
	/*
	 * Removal of project-specific settings
	 */
	public void removeSettingsForProject(Long projectId);
	public void cleanup();
}
