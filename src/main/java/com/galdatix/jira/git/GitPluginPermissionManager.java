package com.galdatix.jira.git;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.galdatix.jira.git.gitmanager.SingleGitManager;

import java.util.Collection;

import javax.annotation.Nullable;

/**
 * Permission checks for the plugin by user, issue, project and repository. A null user stands for
 * an anonymous visitor.
 */
public interface GitPluginPermissionManager {

  public boolean hasAdminAccess(ApplicationUser user);
  
  public boolean hasReadAccess(ApplicationUser user);
  
  public boolean hasReadAccess(Issue issue, ApplicationUser user);

  public boolean hasReadAccess(Long issueId, ApplicationUser user);

  public boolean hasReadAccess(String issueKey, ApplicationUser user);

  public boolean hasReadAccessByProject(Long projectId, ApplicationUser user);

  public boolean hasAdminProjectAccessByIssueKey(String issueKey, ApplicationUser user);

  public Collection<Project> getProjectsWithReadAccess(ApplicationUser user);
  
  public boolean hasReadAccessByProject(Project project, ApplicationUser user);

  /**
   * Get list of repositories accessed for user.
   *
   * @return Collection&lt;SingleGitManager&gt; (empty if no repositories are accessed for user)
   */
  public Collection<SingleGitManager> getAccessedRepositoriesForUser(ApplicationUser user);

  public boolean hasReadAccessByRepository(Integer repositoryId, ApplicationUser user);

  /**
   * Returns the id of the first readable project that maps the repository, or null when there is
   * none.
   */
  public Long getFirstProjectForRepository(Integer repositoryId, ApplicationUser user);

  public boolean hasDiffAccessByRepository(Integer repositoryId, ApplicationUser user);

  /**
   * Get list of repositories accessed for user related to provided project.
   */
  public Collection<SingleGitManager> getRepositoriesForProject(@Nullable Long projectId, ApplicationUser user);

  /**
   * Resolves the issue and checks against its project. An unknown issue gives an empty result.
   */
  public Collection<SingleGitManager> getRepositoriesForProject(@Nullable String issueKey, ApplicationUser user);

  /**
   * Get list of repositories, which are accessed by specified user and allow diffs.
   *
   * @return Collection&lt;SingleGitManager&gt; (empty if no repositories are accessed for user)
   */
  public Collection<SingleGitManager> getDiffAccessedRepositoriesForUser(ApplicationUser user);
  
  /**
   * Checks the currently logged-in user.
   */
  public boolean hasAdminAccess();

  /**
   * A null repoId asks about reindexing as a whole rather than one repository.
   */
  public boolean hasAccessToReindex(Integer repoId);

  public ApplicationUser getCurrentUser();

  /**
   * May return null when no system administrator is found.
   */
  public ApplicationUser getSystemAdmin();

  public void logPluginDebugInfo();
}
