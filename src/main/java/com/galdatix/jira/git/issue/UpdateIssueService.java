/*
 * Commit processor that moves the last-updated date of Jira issues forward to a commit's time. For
 * each commit that mentions issue keys, it finds the issues and sets their updated timestamp when
 * the commit is newer. It stores and updates those issues as the commit author, or as the system
 * admin, then reindexes the changed issues together. The per-repository final task does nothing.
 */
package com.galdatix.jira.git.issue;

import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.index.IndexException;
import com.atlassian.jira.issue.index.IssueIndexManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.JiraKeyUtils;
import com.galdatix.jira.git.GitPluginPermissionManager;
import com.galdatix.jira.git.gitmanager.SingleGitManager;
import com.galdatix.jira.git.globalsettings.GlobalSettingsManager;
import com.galdatix.jira.git.revisions.CommitProcessor;
import com.galdatix.jira.git.revisions.GitPluginIndexManager;
import com.galdatix.jira.git.revisions.ReindexProgressMonitor;
import com.galdatix.jira.git.users.GitJiraUsersUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.jgit.revwalk.RevCommit;

public class UpdateIssueService implements CommitProcessor {

	private static final Logger log = Logger.getLogger(UpdateIssueService.class);

    private final IssueManager issueManager;
    private final GitPluginPermissionManager permissionManager;
    private final IssueIndexManager issueIndexManager;
    private final GlobalSettingsManager globalSettingsManager;
    private final GitJiraUsersUtil gitJiraUsersUtil;

    public UpdateIssueService(IssueManager issueManager,
                              GitPluginPermissionManager permissionManager,
                              IssueIndexManager issueIndexManager,
                              GlobalSettingsManager globalSettingsManager,
                              GitJiraUsersUtil gitJiraUsersUtil) {
        this.issueManager = issueManager;
        this.issueIndexManager = issueIndexManager;
        this.permissionManager = permissionManager;
        this.globalSettingsManager = globalSettingsManager;
        this.gitJiraUsersUtil = gitJiraUsersUtil;
    }

    @Override
    public void processLogEntry(RevCommit logEntry,
                                String branchName,
                                SingleGitManager singleGitManager,
                                CommitProperties properties) throws IndexException {
        // Skips commits not flagged as issue commits and commits seen during an initial index.
        // Skips everything when the global setting to touch issue dates is off.
        if (!properties.issueCommit) {
            return;
        }
        if (properties.initialIndex) {
            return;
        }
        if (!globalSettingsManager.getTouchIssueLastUpdatedDate()) {
            return;
        }
        ApplicationUser user = gitJiraUsersUtil.getUserByEmail(logEntry.getAuthorIdent().getEmailAddress());
        // Falls back to the system admin when no Jira user has the author's email.
        user = user == null ? permissionManager.getSystemAdmin() : user;
        List<MutableIssue> updatedIssues = new ArrayList<MutableIssue>();
        try {
        // Issue keys are taken from the full commit message, subject and body.
        List<String> issueKeys = JiraKeyUtils.getIssueKeysFromString(logEntry.getFullMessage());
            for (String issueKey : issueKeys) {
                MutableIssue issue = issueManager.getIssueObject(issueKey);
                // Keys that match no issue are skipped.
                if (issue != null) {
                    // Commit time is in seconds; the long multiplier avoids int overflow, so
                    // 1700000000 becomes 1700000000000 ms.
                    Timestamp commitTime = new Timestamp(logEntry.getCommitTime() * 1000L);
                    Timestamp updateDate = issue.getUpdated();
                    // Only moves the date forward; an equal or older commit time leaves the issue
                    // untouched.
                    if (commitTime.after(updateDate)) {
                        issue.setUpdated(commitTime);
                        issue.store();
                        // The false argument asks Jira not to send mail for this update.
                        issueManager.updateIssue(user, issue, EventDispatchOption.ISSUE_UPDATED, false);
                        updatedIssues.add(issue);
                    }
                }
            }
            // One reindex covers all issues changed by this commit; if an earlier step throws, the
            // reindex is skipped.
            issueIndexManager.reIndexIssueObjects(updatedIssues);
        } catch (Throwable th) {
            // Any error, Throwable included, is logged at debug level only, so processing of later
            // commits goes on.
            log.debug("Error while update issue", th);
        }
    }

    @Override
    public void runFinalTaskForRepository(SingleGitManager singleGitManager,
                                          GitPluginIndexManager gitPluginIndexManager,
                                          ReindexProgressMonitor reindexProgressMonitor) {

    }
}
