/*
 * Backs the reindex status page: doExecute checks permissions and shows the "input" view while the
 * revision indexer is running, otherwise SUCCESS, and doProgress always shows "input". The page
 * reads running state, rounded percentage and start date through the getters. Each getter first
 * calls getMultipleRepoManager so the shared manager is set up before revisionIndexer is queried.
 * The constructor also registers the progress web resource the page needs.
 */
package com.galdatix.jira.git.action.reindex;

import com.atlassian.jira.plugin.webresource.JiraWebResourceManager;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.galdatix.jira.git.BuildProperties;
import com.galdatix.jira.git.GitPluginPermissionManager;
import com.galdatix.jira.git.action.GitActionSupport;
import com.galdatix.jira.git.gitmanager.MultipleGitRepositoryManager;
import com.galdatix.jira.git.revisions.RevisionIndexer;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ReindexGitRepositoriesAction extends GitActionSupport {
  /**
   * Four-digit year, slash-separated date and 24-hour time, used only to render the indexer start
   * date.
   */
  private static String DATE_FORMAT = "yyyy/MM/dd HH:mm:ss";
  
  private final RevisionIndexer revisionIndexer;

  public ReindexGitRepositoriesAction(PluginLicenseManager licenseManager,
                                      MultipleGitRepositoryManager manager,
                                      JiraWebResourceManager webResourceManager,
                                      GitPluginPermissionManager gitPluginPermissionManager,
                                      RevisionIndexer revisionIndexer,
                                      BuildProperties buildProperties,
                                      PluginAccessor pluginAccessor) {
    super(licenseManager, manager, gitPluginPermissionManager, buildProperties, pluginAccessor);
    this.revisionIndexer = revisionIndexer;
    webResourceManager.requireResource(buildProperties.getPluginResourceKey("configuration-progress-resource"));
  }

  @Override
  public String doExecute() {
    if (!hasPermissions()) {
      return PERMISSION_VIOLATION_RESULT;
    }
    // While a reindex runs the page stays on the "input" view, which is also what doProgress
    // returns.
    return isReindexRunning() ? "input" : SUCCESS;
  }
  
  public String doProgress() {
    return "input";
  }
  
  public boolean isReindexRunning() {
    this.getMultipleRepoManager();//need to init multipleRepoManager
    return revisionIndexer.isRunning();
  }
  
  public long getReindexProgress() {
    this.getMultipleRepoManager();//need to init multipleRepoManager
    // Rounds the indexer's fractional percentage to the nearest whole number, so 42.5 becomes 43
    // and 42.4 becomes 42.
    return Math.round(revisionIndexer.getProgress().doubleValue());
  }
  
  public String getReindexStartDate() {
    this.getMultipleRepoManager();//need to init multipleRepoManager
    // A new formatter is built on every call, so no SimpleDateFormat instance is shared between
    // requests.
    DateFormat formatter = new SimpleDateFormat(DATE_FORMAT);
    Date startDate = revisionIndexer.getStartDate();
    // Before any reindex has started there is no start date, and the page shows "NA" instead.
    return startDate == null ? "NA" : formatter.format(startDate);
  }
    
}
