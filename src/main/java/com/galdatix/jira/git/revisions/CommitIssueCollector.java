/*
 * Collects commits during a walk over a repository's history into a map from issue key to
 * RevisionInfo entries, which the FinalTaskForRepo given to the constructor uses at the
 * repository's final step. A commit is collected only when commit notification emails are enabled,
 * the commit is flagged new for the repository, it is newer than the manager's init date, and it
 * is not already tracked as untracked. Commits with no issue key go under a null key and are
 * tracked at once, as are issue commits whose time is ahead of the clock.
 */
package com.galdatix.jira.git.revisions;

import com.atlassian.jira.util.JiraKeyUtils;
import com.galdatix.jira.git.ao.dao.UntrackedCommitNotificationDao;
import com.galdatix.jira.git.gitmanager.SingleGitManager;
import com.galdatix.jira.git.globalsettings.GlobalSettingsManager;
import com.galdatix.jira.git.utils.Clock;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.jgit.revwalk.RevCommit;

public class CommitIssueCollector implements CommitProcessor {
    private static Logger log = Logger.getLogger(CommitIssueCollector.class);
    private static final DateFormat LOG_DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private final FinalTaskForRepo finalTaskForRepo;
    private final UntrackedCommitNotificationDao untrackedCommitNotificationDao;
    private final Clock clock;
    /**
     * A HashMap, so the null key for commits without issues is allowed; entries build up across
     * calls and are not cleared here.
     */
    private Map<String, List<RevisionInfo>> logEntriesByIssueKeys = new HashMap<String, List<RevisionInfo>>();

    private final boolean skipProcessing;

    public CommitIssueCollector(FinalTaskForRepo finalTaskForRepo,
                                UntrackedCommitNotificationDao untrackedCommitNotificationDao,
                                GlobalSettingsManager globalSettingsManager, Clock clock) {
        this.finalTaskForRepo = finalTaskForRepo;
        this.untrackedCommitNotificationDao = untrackedCommitNotificationDao;
        // Read once at construction, so a later settings change does not affect this instance.
        this.skipProcessing = !globalSettingsManager.getSendCommitNotificationEmails();
        this.clock = clock;
    }

    public void processLogEntry(RevCommit logEntry, String branchName, final SingleGitManager singleGitManager, CommitProcessor.CommitProperties properties) {
        if (skipProcessing) return;

        if (!properties.newForRepoAndCommit) return;

        if (log.isDebugEnabled()) {
            log.debug(String.format("Processing commit %s, branch %s, repo: %s", logEntry.getId().name(), branchName, singleGitManager.getDisplayName()));
            log.debug("Init Date:" + (singleGitManager.getInitDate() == null ? "null" : LOG_DATE_FORMATTER.format(singleGitManager.getInitDate())));
        }
        // A null init date skips every commit. Commit time is in seconds and is scaled by 1000L to
        // compare with milliseconds: a commit at 1000 s against an init date of 1000000 ms is
        // equal and skipped.
        if (singleGitManager.getInitDate() == null) return;
            // Don't run it over commits before first indexation time
        else if (logEntry.getCommitTime() * 1000L <= singleGitManager.getInitDate().getTime()) return;
        else {

            List<String> issueKeys = JiraKeyUtils.getIssueKeysFromString(logEntry.getFullMessage());
            // Checked before any tracking, so a commit already tracked is neither recorded again
            // nor collected.
            if (untrackedCommitNotificationDao.isCommitTracked(logEntry.name(), logEntry.getCommitTime()))
                return;
            if (issueKeys.isEmpty()) {
                // A one-element list holding null makes the loop below file the commit under the
                // null key.
                issueKeys = Collections.singletonList(null);
                untrackedCommitNotificationDao.trackCommit(logEntry.name(), logEntry.getCommitTime());
            } else {
                // Only issue commits dated later than the current clock are tracked here.
                if (clock.getCurrentMilliseconds() < logEntry.getCommitTime() * 1000L)
                    untrackedCommitNotificationDao.trackCommit(logEntry.name(), logEntry.getCommitTime());
            }
            for (String issueKey : issueKeys) {
                List<RevisionInfo> commits;
                // A commit naming three issue keys adds three separate RevisionInfo objects, one
                // per key.
                if (logEntriesByIssueKeys.containsKey(issueKey)) {
                    commits = logEntriesByIssueKeys.get(issueKey);
                }
                else {
                    commits = new ArrayList<RevisionInfo>();
                    logEntriesByIssueKeys.put(issueKey, commits);
                }
                RevisionInfo revisionInfo = new RevisionInfo();
                revisionInfo.setCommit(logEntry);
                revisionInfo.setRepositoryId(singleGitManager.getId());
                revisionInfo.addBranch(branchName);
                commits.add(revisionInfo);
            }
        }
    }

    public Map<String, List<RevisionInfo>> getLogEntriesByIssueKeys() {
        // Returns the live map, not a copy.
        return logEntriesByIssueKeys;
    }

    public void runFinalTaskForRepository(SingleGitManager singleGitManager, GitPluginIndexManager gitPluginIndexManager, ReindexProgressMonitor reindexProgressMonitor) throws IOException {
        // Passes the collector itself so the task can read getLogEntriesByIssueKeys.
        finalTaskForRepo.execute(this, singleGitManager, gitPluginIndexManager, reindexProgressMonitor);
    }

    public static interface FinalTaskForRepo {
        void execute(CommitIssueCollector changesCollector, SingleGitManager singleGitManager, GitPluginIndexManager gitPluginIndexManager, ReindexProgressMonitor reindexProgressMonitor) throws IOException;
    }
}
