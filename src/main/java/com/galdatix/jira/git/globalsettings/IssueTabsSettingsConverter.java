/*
 * Runs a one-time migration that turns per-repository "issue tab disabled" flags into per-project
 * settings, and then marks the migration as done in GlobalSettingsManager. The whole run holds a
 * cluster lock and checks the converted flag first, so concurrent or repeated calls do the work
 * once. For each of the code-review and commits tabs, convertProperty scans all repositories,
 * records the projects of viewer-enabled repositories whose flag is false, and writes them through
 * ProjectSettingsManager; if any repository had the tab disabled, the global tab flag is turned
 * off.
 */
package com.galdatix.jira.git.globalsettings;

import com.atlassian.beehive.ClusterLock;
import com.atlassian.jira.propertyset.JiraPropertySetFactory;
import com.opensymphony.module.propertyset.PropertySet;
import com.galdatix.jira.git.cluster.ClusterLockManager;
import com.galdatix.jira.git.gitmanager.GitManager;
import com.galdatix.jira.git.gitmanager.MultipleGitRepositoryManager;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IssueTabsSettingsConverter {

	private static final String GIT_COMMITS_ISSUE_TAB_DISABLED = "git.repository.commit.issue.tab.disabled";
	
    private static final String GIT_CODE_REVIEW_ISSUE_TAB_DISABLED = "git.repository.code.review.issue.tab.disabled";
	
    private final MultipleGitRepositoryManager multipleGitRepositoryManager;
	
	private final ProjectSettingsManager projectSettingsManager;
	
	private final JiraPropertySetFactory jiraPropertySetFactory;
	
	private final GlobalSettingsManager globalSettingsManager;
	
	private final ClusterLock lock;
	
	private Logger log = LoggerFactory.getLogger(IssueTabsSettingsConverter.class);
	
	public IssueTabsSettingsConverter(MultipleGitRepositoryManager multipleGitRepositoryManager, ProjectSettingsManager projectSettingsManager,
			JiraPropertySetFactory jiraPropertySetFactory, GlobalSettingsManager globalSettingsManager, ClusterLockManager lockManager) {        
		this.multipleGitRepositoryManager = multipleGitRepositoryManager;
		this.projectSettingsManager = projectSettingsManager;
		this.jiraPropertySetFactory = jiraPropertySetFactory;  
		this.globalSettingsManager = globalSettingsManager;
		// The lock name is derived from the class name, so every node of a cluster shares the same
		// lock.
		this.lock = lockManager.getLock(IssueTabsSettingsConverter.class.getName() + ".lock");
	}
	
	public void convertIssueTabsSettings() {
		lock.lock();
		try {
			log.debug("globalSettingsManager.getIssueTabsSettingsConverted(): {}", globalSettingsManager.getIssueTabsSettingsConverted());
			// A caller that waited on the lock while another node converted finds the flag already
			// true here and returns without repeating the work.
			if (globalSettingsManager.getIssueTabsSettingsConverted()) {
				return;
			}
			boolean restrictCodeReview = convertProperty(GIT_CODE_REVIEW_ISSUE_TAB_DISABLED, ProjectSettingsField.SHOW_CODE_REVIEW_ISSUE_TAB);
			log.debug("restrictCodeReview: {}", restrictCodeReview);
			if (restrictCodeReview) {
				globalSettingsManager.setShowCodeReviewIssueTab(false);
			}
			boolean restrictCommits = convertProperty(GIT_COMMITS_ISSUE_TAB_DISABLED, ProjectSettingsField.SHOW_COMMITS_ISSUE_TAB);
			log.debug("restrictCommits: {}", restrictCommits);
			if (restrictCommits) {
				globalSettingsManager.setShowCommitsIssueTab(false);
			}
			// Set last and inside the lock, so an exception in either conversion leaves the flag
			// false and the next call runs the conversion again.
			globalSettingsManager.setIssueTabsSettingsConverted(true);
		} finally {
			lock.unlock();
		}
		log.debug("globalSettingsManager.getIssueTabsSettingsConverted(): {}", globalSettingsManager.getIssueTabsSettingsConverted());
	}
	
	private boolean convertProperty(String repoPropertyKey, ProjectSettingsField projectSettingsField) {
		Set<Long> projectsEnabledSomewhere = new HashSet<Long>();
		boolean doesUserCare = false;
		// Example: repo A disabled=true with projects {10}, repo B disabled=false with projects
		// {20, 21}, and repo C disabled=false with its viewer off; the result is true and the
		// stored projects are {20, 21}.
		for (GitManager repo : multipleGitRepositoryManager.getGitManagerList()) {
			PropertySet propertySet = jiraPropertySetFactory.buildCachingPropertySet(
					"jira.plugins.git.repo", new Long(repo.getId().intValue()), true);
			Boolean issueTabDisabled = propertySet.getBoolean(repoPropertyKey);
			log.debug("issueTabDisabled {} for repo {}", issueTabDisabled == null ? "null" : issueTabDisabled, repo.getDisplayName());
			// This check comes before the viewer test, so a repository with its viewer turned off
			// can still mark the setting as used.
			if (BooleanUtils.isTrue(issueTabDisabled)) {
				doesUserCare = true;
			}
            if (!repo.isGitViewerEnabled()) {
		        continue;
            }
			Collection<Long> projects = multipleGitRepositoryManager.getMappingProjectsForRepository(repo.getId());
			if (BooleanUtils.isFalse(issueTabDisabled)) {
				projectsEnabledSomewhere.addAll(projects);
			}
		}		
		Set<Long> enabledProjects = new HashSet<>();
		// When no repository had the tab disabled, nothing is written and the project settings
		// stay as they were.
		if (doesUserCare) {
			enabledProjects.addAll(projectsEnabledSomewhere);			
			log.debug("Setting projects {} for boolean field {}", enabledProjects, projectSettingsField.getName());
			projectSettingsManager.setProjectsForBooleanField(projectSettingsField, enabledProjects);
		}
		return doesUserCare;
	}
}
