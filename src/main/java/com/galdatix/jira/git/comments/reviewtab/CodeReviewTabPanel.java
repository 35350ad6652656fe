/*
 * Jira issue tab panel for code review. showPanel decides whether the tab appears at all: the
 * feature must be on, the user needs read access to the issue and its project, and the tab must be
 * enabled globally or for the project. getActions renders one action: a license error, a
 * no-revision action when CodeReviewService returns no data, the data itself, or the message of
 * any exception the service throws.
 */
package com.galdatix.jira.git.comments.reviewtab;

import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;
import com.atlassian.jira.plugin.issuetabpanel.GetActionsReply;
import com.atlassian.jira.plugin.issuetabpanel.GetActionsRequest;
import com.atlassian.jira.plugin.issuetabpanel.IssueAction;
import com.atlassian.jira.plugin.issuetabpanel.ShowPanelReply;
import com.atlassian.jira.plugin.issuetabpanel.ShowPanelRequest;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.galdatix.jira.git.BuildProperties;
import com.galdatix.jira.git.GitPluginPermissionManager;
import com.galdatix.jira.git.gitmanager.MultipleGitRepositoryManager;
import com.galdatix.jira.git.globalsettings.GlobalSettingsManager;
import com.galdatix.jira.git.globalsettings.ProjectSettingsManager;
import com.galdatix.jira.git.issuetabpanels.DataObjectBasedIssueAction;
import com.galdatix.jira.git.issuetabpanels.ErrorMsgAction;
import com.galdatix.jira.git.issuetabpanels.GitAbstractIssueTabPanel;
import com.galdatix.jira.git.issuetabpanels.changes.NoRevisionAction;
import com.galdatix.jira.git.licensing.LicensingUtils;
import com.galdatix.jira.git.users.GitJiraUsersUtil;
import com.galdatix.jira.git.utils.JiraUtils;

import java.util.Collections;

import org.apache.log4j.Logger;

public class CodeReviewTabPanel extends GitAbstractIssueTabPanel {

    /**
     * Only used to log, at debug level, failures inside showPanel.
     */
    private static Logger log = Logger.getLogger(CodeReviewTabPanel.class);

    private final PluginLicenseManager licenseManager;
    private final GitPluginPermissionManager gitPluginPermissionManager;
    private final MultipleGitRepositoryManager multipleGitRepositoryManager;
    private final GitJiraUsersUtil gitJiraUsersUtil;

    private final BuildProperties buildProperties;
    private final CodeReviewService codeReviewService;
    private final TimeZoneManager timeZoneManager;
    private final GlobalSettingsManager globalSettingsManager;
    private final ProjectSettingsManager projectSettingsManager;


    public CodeReviewTabPanel(ChangeHistoryManager changeHistoryManager, PluginLicenseManager licenseManager, GitPluginPermissionManager gitPluginPermissionManager,
                              MultipleGitRepositoryManager multipleGitRepositoryManager, GitJiraUsersUtil gitJiraUsersUtil,
                              BuildProperties buildProperties, JiraUtils jiraUtils, CodeReviewService codeReviewService, TimeZoneManager timeZoneManager,
                              GlobalSettingsManager globalSettingsManager, ProjectSettingsManager projectSettingsManager, IssueManager issueManager) {
        super(changeHistoryManager, issueManager, jiraUtils);
        this.licenseManager = licenseManager;
        this.gitPluginPermissionManager = gitPluginPermissionManager;
        this.multipleGitRepositoryManager = multipleGitRepositoryManager;
        this.gitJiraUsersUtil = gitJiraUsersUtil;
        this.buildProperties = buildProperties;
        this.codeReviewService = codeReviewService;
        this.timeZoneManager = timeZoneManager;
        this.globalSettingsManager = globalSettingsManager;
        this.projectSettingsManager = projectSettingsManager;
    }


    @Override
    public GetActionsReply getActions(GetActionsRequest request) {
        // An unlicensed plugin gets only an error action, and the service is never called.
        if (!LicensingUtils.isLicensed(this.licenseManager)) {
            final String error = getText(LicensingUtils.getStatus(this.licenseManager));
            IssueAction issueAction = new ErrorMsgAction(descriptor(), Collections.singletonList(error));
            return GetActionsReply.create(Collections.singletonList(issueAction));
        }
        try {
            // If the resolved user is null, getData returns null and the no-revision action below
            // is shown.
            CodeReviewTabData data = codeReviewService.getData(request.issue(), gitJiraUsersUtil.getRemoteUserFromRequest(request));
            // Null data means either no user, or no commits and no pull requests for the issue.
            if (data == null) {
                return GetActionsReply.create(Collections.<IssueAction> singletonList(new NoRevisionAction(descriptor(),
                        multipleGitRepositoryManager, gitPluginPermissionManager, timeZoneManager)));
            }

            // Wraps the tab data in a single action that carries the build properties with it.
            return GetActionsReply.create(Collections.<IssueAction> singletonList(new DataObjectBasedIssueAction<CodeReviewTabData>(descriptor(), data, buildProperties)));
        } catch (Exception ex) {
            // Any failure in the service is shown as an error action holding the exception
            // message; that message can be null.
            IssueAction issueAction = new ErrorMsgAction(descriptor(), Collections.singletonList(ex.getMessage()));
            return GetActionsReply.create(Collections.singletonList(issueAction));
        }
    }

    @Override
    public ShowPanelReply showPanel(ShowPanelRequest request) {
        try {
            if (!jiraUtils.isCodeReviewFeatureEnabled()) {
                return ShowPanelReply.create(false);
            }

            if (!gitPluginPermissionManager.hasReadAccess(request.issue(), gitJiraUsersUtil.getRemoteUserFromRequest(request))) {
                return ShowPanelReply.create(false);
            }

            if (!gitPluginPermissionManager.hasReadAccessByProject(request.issue().getProjectObject().getId(), gitJiraUsersUtil.getRemoteUserFromRequest(request))) {
                return ShowPanelReply.create(false);
            }

            // If the global setting is on, the project settings are never read.
            return ShowPanelReply.create(globalSettingsManager.getShowCodeReviewIssueTab()
                    || projectSettingsManager.getSettingsOfProject(request.issue().getProjectObject().getId()).getShowCodeReviewIssueTab());

        } catch (Throwable t) {
            // Logged at debug only, so a hidden tab caused by an error leaves no trace at default
            // log levels.
            log.debug("Error in showPanel() for : " + request.issue().getKey(), t);
            return ShowPanelReply.create(false);
        }
    }

}
