/*
 * Decides whether the roll-up issue tab is shown and what single action fills it. showPanel
 * requires the bundled web resource and checks the current user's read access on the issue. It
 * then shows the tab if either the global setting or the issue's project setting enables it, and
 * any Throwable hides the tab. getActions returns one action: a licensing error message when the
 * plugin is unlicensed, a no-revision action when the index has no log entries for the issue, or
 * otherwise the summary action made by GitSummaryTabService. A failure gives an empty list.
 */
package com.galdatix.jira.git.issuetabpanels.summary;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;
import com.atlassian.jira.plugin.issuetabpanel.GetActionsReply;
import com.atlassian.jira.plugin.issuetabpanel.GetActionsRequest;
import com.atlassian.jira.plugin.issuetabpanel.IssueAction;
import com.atlassian.jira.plugin.issuetabpanel.ShowPanelReply;
import com.atlassian.jira.plugin.issuetabpanel.ShowPanelRequest;
import com.atlassian.jira.plugin.webresource.JiraWebResourceManager;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.galdatix.jira.git.BuildProperties;
import com.galdatix.jira.git.GitPluginPermissionManager;
import com.galdatix.jira.git.gitmanager.MultipleGitRepositoryManager;
import com.galdatix.jira.git.globalsettings.GlobalSettingsManager;
import com.galdatix.jira.git.globalsettings.ProjectSettingsManager;
import com.galdatix.jira.git.issuetabpanels.ErrorMsgAction;
import com.galdatix.jira.git.issuetabpanels.GitAbstractIssueTabPanel;
import com.galdatix.jira.git.issuetabpanels.changes.NoRevisionAction;
import com.galdatix.jira.git.licensing.LicensingUtils;
import com.galdatix.jira.git.revisions.GitPluginIndexManager;
import com.galdatix.jira.git.revisions.RevisionInfo;
import com.galdatix.jira.git.users.GitJiraUsersUtil;
import com.galdatix.jira.git.utils.JiraUtils;

import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

public class GitSummaryTabPanel extends GitAbstractIssueTabPanel {
  private static Logger log = Logger.getLogger(GitSummaryTabPanel.class);

  protected final MultipleGitRepositoryManager multipleGitRepositoryManager;
  private final GlobalSettingsManager globalSettingsManager;
  private final ProjectSettingsManager projectSettingsManager;
  private final GitPluginPermissionManager gitPluginPermissionManager;
  private final GitPluginIndexManager indexManager;
  private final GitJiraUsersUtil gitJiraUsersUtil;
  private final PluginLicenseManager licenseManager;
  private final TimeZoneManager timeZoneManager;
  private final JiraWebResourceManager webResourceManager;
  private final BuildProperties buildProperties;
  private final GitSummaryTabService gitSummaryTabService;

  public GitSummaryTabPanel(final MultipleGitRepositoryManager multipleGitRepositoryManager,
                            final GitPluginPermissionManager gitPluginPermissionManager,
                            final GlobalSettingsManager globalSettingsManager,
                            final ProjectSettingsManager projectSettingsManager,
                            final GitPluginIndexManager revisionIndexManager,
                            final GitJiraUsersUtil gitJiraUsersUtil,
                            final PluginLicenseManager licenseManager,
                            final TimeZoneManager timeZoneManager,
                            final ChangeHistoryManager historyManager,
                            final JiraWebResourceManager webResourceManager,
                            final BuildProperties buildProperties,
                            final JiraUtils jiraUtils,
                            final IssueManager issueManager,
                            final GitSummaryTabService gitSummaryTabService
  ) {
    super(historyManager, issueManager, jiraUtils);
    this.multipleGitRepositoryManager = multipleGitRepositoryManager;
    this.globalSettingsManager = globalSettingsManager;
    this.projectSettingsManager = projectSettingsManager;
    this.gitPluginPermissionManager = gitPluginPermissionManager;
    this.indexManager = revisionIndexManager;
    this.gitJiraUsersUtil = gitJiraUsersUtil;
    this.licenseManager = licenseManager;
    this.timeZoneManager = timeZoneManager;
    this.webResourceManager = webResourceManager;
    this.buildProperties = buildProperties;
    this.gitSummaryTabService = gitSummaryTabService;
  }

  public ShowPanelReply showPanel(ShowPanelRequest request) {
    try {
      // The resource is requested before the permission check, so it is added even when the panel
      // ends up hidden.
      webResourceManager.requireResource(buildProperties.getPluginResourceKey("out-bundled-issue"));
      // Without read access the tab is hidden, whatever the settings say.
      if(!gitPluginPermissionManager.hasReadAccess(request.issue(), gitJiraUsersUtil.getRemoteUserFromRequest(request))) return ShowPanelReply.create(false);
      // If the global setting is true, the project settings lookup is skipped.
      return ShowPanelReply.create(globalSettingsManager.getShowRollUpIssueTab() || projectSettingsManager.getSettingsOfProject(request.issue().getProjectObject().getId()).getShowRollUpIssueTab());

    } catch (Throwable t) {
      // Failures are logged only at debug level and simply hide the tab.
      log.debug("Error in showPanel() for : " + request.issue().getKey(), t);
      return ShowPanelReply.create(false);
    }
  }

  @Override
  protected String getText(String key) {
    // Resolves text through the module descriptor's i18n bean; buildAction uses it to turn the
    // license status key into a message.
    return descriptor().getI18nBean().getText(key);
  }

  public GetActionsReply getActions(GetActionsRequest request) {
      try {
          IssueAction action = buildAction(request.issue(), request.loggedInUser());
          return GetActionsReply.create(Collections.singletonList(action));
      }
      catch (Throwable t) {
          // Logged as an error; the empty list leaves the tab with no content.
          log.error("Error retrieving actions for : " + request.issue().getKey(), t);
          return GetActionsReply.create(Collections.<IssueAction>emptyList());
      }
  }

  private IssueAction buildAction(final Issue issue, final ApplicationUser user) throws Exception {
    // Licensing is checked before any index lookup, so an unlicensed plugin shows only the status
    // message.
    if(!LicensingUtils.isLicensed(licenseManager)) {
      String error = getText(LicensingUtils.getStatus(licenseManager));
      return new ErrorMsgAction(descriptor(), Collections.singletonList(error));
    }

      // Looks up indexed revisions for the keys that getIssueKeys returns for this issue.
      List<RevisionInfo> logEntries = indexManager.getLogEntriesByIssues(getIssueKeys(issue), false);
      // A null result and an empty list are handled the same way, as having no commits.
      if (logEntries == null || logEntries.isEmpty()) {
        return new NoRevisionAction(descriptor(), multipleGitRepositoryManager, gitPluginPermissionManager, timeZoneManager);
      }
      else {
        // Only reached with at least one log entry; building the compare action is left to the
        // service.
        return gitSummaryTabService.createSummaryAction(issue, user, logEntries, descriptor());
      }

  }

}
