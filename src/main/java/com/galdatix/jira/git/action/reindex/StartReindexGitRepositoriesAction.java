/*
 * Starts a reindex from request parameters. A "reindex" parameter queues every repository known to
 * the multiple-repository manager, while a "repoId" parameter queues just that one repository.
 * Either case redirects to the progress view of the status action. startReindex resolves the ids
 * to GitManager instances and hands them to asyncTaskHelper.doBigReindex. With neither parameter
 * the page simply renders SUCCESS.
 */
package com.galdatix.jira.git.action.reindex;

import com.atlassian.jira.plugin.webresource.JiraWebResourceManager;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.google.common.collect.Collections2;
import com.galdatix.jira.git.BuildProperties;
import com.galdatix.jira.git.GitPluginPermissionManager;
import com.galdatix.jira.git.action.GitActionSupport;
import com.galdatix.jira.git.async.AsyncTaskHelper;
import com.galdatix.jira.git.gitmanager.GitManager;
import com.galdatix.jira.git.gitmanager.MultipleGitRepositoryManager;
import com.galdatix.jira.git.integration.ExternalServiceFactory;
import com.galdatix.jira.git.rest.ReindexResource;
import com.galdatix.jira.git.revisions.RevisionIndexer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.apache.log4j.Logger;

public class StartReindexGitRepositoriesAction extends GitActionSupport {

  private final RevisionIndexer revisionIndexer;
  private final AsyncTaskHelper asyncTaskHelper;
  private final ExternalServiceFactory externalServiceFactory;

  /**
   * The logger uses ReindexResource as its category, so any messages appear under that class name
   * rather than this one.
   */
  private static Logger log = Logger.getLogger(ReindexResource.class);

  public StartReindexGitRepositoriesAction(PluginLicenseManager licenseManager,
                                           MultipleGitRepositoryManager manager,
                                           JiraWebResourceManager webResourceManager,
                                           GitPluginPermissionManager gitPluginPermissionManager,
                                           RevisionIndexer revisionIndexer,
                                           BuildProperties buildProperties,
                                           PluginAccessor pluginAccessor,
                                           AsyncTaskHelper asyncTaskHelper,
                                           ExternalServiceFactory externalServiceFactory) {
    super(licenseManager, manager, gitPluginPermissionManager, buildProperties, pluginAccessor);
    this.asyncTaskHelper = asyncTaskHelper;
    this.externalServiceFactory = externalServiceFactory;
    this.revisionIndexer = revisionIndexer;
  }

  private void startInThread(Runnable runnable) {
    Thread indexThread = new Thread(runnable, "galdatix-gitplugin-StartReindexGitRepositoriesAction-thread");
    indexThread.start();
  }

  @Override
  public String doExecute() {
    if (!hasPermissions()) {
      return PERMISSION_VIOLATION_RESULT;
    }

    // "reindex" is checked first, so when both parameters are present a full reindex runs and
    // repoId is ignored.
    if (request.getParameter("reindex") != null) {
      // Collections2.transform returns a lazy view that maps each GitManager to its key through
      // COLLECT_KEYS. startReindex iterates it once while building its own list.
      startReindex(Collections2.transform(multipleRepoManager.getGitManagerList(), GitManager.COLLECT_KEYS));
      return getRedirect("ReindexGitRepositories!progress.jspa");
    }
    String repoParam = request.getParameter("repoId");
    if (repoParam != null) {
      // A non-numeric repoId makes Integer.parseInt throw NumberFormatException, which is not
      // caught here.
      int repoId = Integer.parseInt(repoParam);
      startReindex(Collections.singleton(repoId));
      return getRedirect("ReindexGitRepositories!progress.jspa");
    }
    return SUCCESS;
  }

  public boolean isReindexRunning() {
    return revisionIndexer.isRunning();
  }

  public void startReindex(Collection<Integer> repoIds) {
    // Goes through the getter, which the status action also calls so that the manager is
    // initialised before use.
    MultipleGitRepositoryManager manager = getMultipleRepoManager();
    // resolve the repository ids to their managers
    Collection<GitManager> repositories = new ArrayList<GitManager>();
    // Managers are added in the iteration order of repoIds, so doBigReindex receives them in the
    // order the ids were given.
    for (Integer repoId : repoIds) {
      repositories.add(manager.getGitManager(repoId));
    }
    asyncTaskHelper.doBigReindex(repositories, true, true);
  }

}
