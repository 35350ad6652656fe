/*
 * Keeps Jira's Git indexes in step with each repository and answers queries against them. The read
 * methods take entries from the revision index and then attach file details from the files index.
 * Removal calls fan out to the revision, files and pull request indexes. updateIndex runs the full
 * update in this order: activate, fetch, drop vanished branches, optionally validate and rebuild
 * the revision index, index every branch with the commit processors, index pull requests, then run
 * the processors' final tasks. In a clustered install the same update runs under a file lock on
 * the repository root.
 */
package com.galdatix.jira.git.revisions;

import com.atlassian.jira.cluster.ClusterManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.index.IndexException;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import com.alnodex.common.git.RepositoryOperation;
import com.alnodex.common.git.Util;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.galdatix.jira.git.ao.dao.UntrackedCommitNotificationDao;
import com.galdatix.jira.git.compatibility.IssueManagerWrapper;
import com.galdatix.jira.git.gitmanager.GitManager;
import com.galdatix.jira.git.gitmanager.MultipleGitRepositoryManager;
import com.galdatix.jira.git.gitmanager.SingleGitManager;
import com.galdatix.jira.git.globalsettings.GlobalSettingsManager;
import com.galdatix.jira.git.issue.UpdateIssueService;
import com.galdatix.jira.git.issuetabpanels.summary.bean.FileInfo;
import com.galdatix.jira.git.issuewebpanel.IssueGitDetailsCache;
import com.galdatix.jira.git.notifications.NotificationManager;
import com.galdatix.jira.git.smartcommits.SmartCommitsProcessor;
import com.galdatix.jira.git.utils.Clock;
import com.galdatix.jira.git.utils.I18nManager;
import com.galdatix.jira.git.utils.ValidationUtil;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.util.ThreadInterruptedException;
import org.eclipse.jgit.errors.TransportException;
import org.eclipse.jgit.revwalk.RevCommit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GitPluginIndexManagerImpl implements GitPluginIndexManager, RevisionIndexUpdater {
    private static Logger log = LoggerFactory.getLogger(GitPluginIndexManagerImpl.class);

    private final MultipleGitRepositoryManager multipleGitRepositoryManager;
    private final FilesInfoIndexManager filesIndexManager;
    private final RevisionsIndexManager revisionsIndexManager;
    private final PullRequestIndexManager pullreqIndexManager;
    private final SmartCommitsProcessor smartCommitsProcessor;
    private final UpdateIssueService updateIssueService;
    private final NotificationManager notificationManager;
    private final I18nManager i18nManager;
    private final IssueManager issueManager;
    private final UntrackedCommitNotificationDao untrackedCommitNotificationDao;
    private final IssueGitDetailsCache cacheToBeInvalidatedOnReindex;
    private final GlobalSettingsManager globalSettingsManager;

    /**
     * Fixed once at construction from the cluster state; it chooses between a direct update and a
     * file-locked one in updateIndex.
     */
    private final boolean isDataCenter;
    private Clock clock;
    /**
     * Construction time in milliseconds. shouldValidateRevisions uses it as the origin when it
     * splits time into validation intervals.
     */
    private final long startOfTheWorld;


    /**
     * Adapts updateIndexImpl to RepositoryOperation so Util.lockFileWithRetryStrategy can run it
     * under the lock. IndexException and URISyntaxException are wrapped in IOException because
     * execute declares only IOException.
     */
    private static final class UpdateIndexOperation implements RepositoryOperation {

        SingleGitManager singleGitManager;
        ReindexProgressMonitor monitor;
        GitPluginIndexManagerImpl gitPluginIndexManager;

        private UpdateIndexOperation(
                final GitPluginIndexManagerImpl gitPluginIndexManager,
                final SingleGitManager singleGitManager, final ReindexProgressMonitor monitor) {
            this.singleGitManager = singleGitManager;
            this.monitor = monitor;
            this.gitPluginIndexManager = gitPluginIndexManager;
        }

        @Override
        public void execute()  throws IOException {
            try {
                gitPluginIndexManager.updateIndexImpl(singleGitManager, monitor);
            } catch (IndexException | URISyntaxException e) {
                throw new IOException(e);
            }
        }
    }

    public GitPluginIndexManagerImpl (FilesInfoIndexManager filesInfoIndexManager,
                                      RevisionsIndexManager revisionsIndexManager,
                                      PullRequestIndexManager pullreqIndexManager,
                                      MultipleGitRepositoryManager multipleGitRepositoryManager,
                                      SmartCommitsProcessor smartCommitsProcessor,
                                      UpdateIssueService updateIssueService,
                                      NotificationManager notificationManager,
                                      I18nManager i18nManager,
                                      IssueManager issueManager,
                                      UntrackedCommitNotificationDao untrackedCommitNotificationDao,
                                      IssueGitDetailsCache issueGitDetailsTagsCache,
                                      GlobalSettingsManager globalSettingsManager,
                                      Clock clock, ClusterManager clusterManager) {
        this.multipleGitRepositoryManager = multipleGitRepositoryManager;
        this.filesIndexManager = filesInfoIndexManager;
        this.revisionsIndexManager = revisionsIndexManager;
        this.pullreqIndexManager = pullreqIndexManager;
        this.smartCommitsProcessor = smartCommitsProcessor;
        this.updateIssueService = updateIssueService;
        this.notificationManager = notificationManager;
        this.i18nManager = i18nManager;
        this.issueManager = issueManager;
        this.untrackedCommitNotificationDao = untrackedCommitNotificationDao;
        this.cacheToBeInvalidatedOnReindex = issueGitDetailsTagsCache;
        this.globalSettingsManager = globalSettingsManager;
        this.clock = clock;
        this.isDataCenter = clusterManager.isClustered();
        this.startOfTheWorld = clock.getCurrentMilliseconds();
    }

    @Override
    public void setFilesInfoForRevision(int repoId, RevCommit logEntry, Collection<FileInfo> files) throws IndexException, IOException {
        GitManager manager = multipleGitRepositoryManager.getGitManager(repoId);
        // Notes are looked up by the resolved manager's id and the commit's name, then stored next
        // to the file info for that commit on the main branch.
        List<NoteInfo> notes = revisionsIndexManager.getNotes(manager.getId(), logEntry.name());
        filesIndexManager.setFilesInfoForRevision(repoId, manager.getNonEmptyMainBranch(), logEntry, files, notes);
    }

    @Override
    public List<RevisionInfo> getLogEntriesByIssues(Issue issue) throws IndexException, IOException {
        Set<String> jiraIssueKeys = IssueManagerWrapper.getAllIssueKeys(issueManager, issue);
        return getLogEntriesByIssues(jiraIssueKeys);
    }

    @Override
    public List<RevisionInfo> getLogEntriesByIssues(Collection<String> issuesKeys) throws IndexException, IOException {
        return getLogEntriesByIssues(issuesKeys, true);
    }

    @Override
    public List<RevisionInfo> getLogEntriesByIssues(Collection<String> issuesKeys, boolean fillFilesInfo) throws IndexException, IOException {
        List<RevisionInfo> logEntries = revisionsIndexManager.getLogEntriesByIssues(issuesKeys);
        // File details are merged only when the index returned a list and the caller asked for
        // them. A null result passes through unchanged.
        if (logEntries != null && fillFilesInfo) {
            // The file lists are collected for the same issue keys in a single query and then
            // matched to the entries, rather than searched once per entry.
            Map<String, List<FileInfo>> files = filesIndexManager.getFilesInfoCollectedByRevisionForIssues(issuesKeys);
            filesIndexManager.fillLogEntriesWithFilesInfo(logEntries, files);
        }
        return logEntries;
    }

    @Override
    public RevisionInfo hasLogEntriesByIssue(Collection<String> issuesKeys) throws IndexException, IOException {
        return revisionsIndexManager.hasLogEntriesByIssues(issuesKeys);
    }

    @Override
    public RevisionInfo getLogEntryByRepoAndRevision(int repoId, String revision, ApplicationUser user)
                                                      throws IOException, IndexException {
        RevisionInfo logEntry = revisionsIndexManager.getLogEntryByRepoAndRevision(repoId, revision, user);
        // Only an entry that was found gets its file info filled in. When nothing matches, null is
        // returned as is.
        if (logEntry != null) {
            filesIndexManager.searchFileInfoAndFillLogEntries(Collections.singleton(logEntry));
        }
        return logEntry;
    }

    @Override
    public List<RevisionInfo> getLogEntriesByProject(Collection<String> projectKeys, ApplicationUser user, int numberOfEntries)
                                                      throws IndexException, IOException {
        List<RevisionInfo> logEntries = revisionsIndexManager.getLogEntriesByProject(projectKeys, user, numberOfEntries);
        if (logEntries != null) {
            filesIndexManager.searchFileInfoAndFillLogEntries(logEntries);
        }
        return logEntries;
    }

    @Override
    public List<RevisionInfo> getLogEntriesByFilters(Collection<String> projectKeys,
                                                     Set<String> allowedUserEmails,
                                                     Set<String> rejectedUserEmails, Set<String> allowedIssueKeys,
                                                     Set<String> rejectedIssueKeys,
                                                     ApplicationUser user, int numberOfEntries)
            throws IndexException, IOException {

        Collection<GitManager> allRepositories = multipleGitRepositoryManager.getGitManagerList();
        // Disabled repositories are worked out again on every call. Their ids are passed down so
        // the revision index can leave their commits out of the result.
        Collection<GitManager> disabledRepositories = Collections2.filter(allRepositories, GitManager.DISABLED_FILTER);
        Collection<Integer> disabledReposIds = Collections2.transform(disabledRepositories, SingleGitManager.GET_REPO_IDS);

        List<RevisionInfo> logEntries = revisionsIndexManager.getLogEntriesByFilters(
                projectKeys,
                allowedUserEmails,
                rejectedUserEmails,
                allowedIssueKeys,
                rejectedIssueKeys,
                user,
                numberOfEntries,
                disabledReposIds);

        if (logEntries != null) {
            filesIndexManager.searchFileInfoAndFillLogEntries(logEntries);
        }
        return logEntries;
    }

    @Override
    public List<RevisionInfo> getLogEntriesByVersion(Version version,
                                                     ApplicationUser user, int numberOfEntries) throws IndexException, IOException {
        List<RevisionInfo> logEntries = revisionsIndexManager.getLogEntriesByVersion(version, user, numberOfEntries);
        if (logEntries != null) {
            filesIndexManager.searchFileInfoAndFillLogEntries(logEntries);
        }
        return logEntries;
    }

    @Override
    public void searchFileInfoAndFillLogEntries(List<RevisionInfo> logEntries) throws IndexException, IOException {
        filesIndexManager.searchFileInfoAndFillLogEntries(logEntries);
    }

    @Override
    public void remove(Integer repoId) throws IOException, IndexException {
        // Removes the repository from the three indexes in turn. If one call throws, the indexes
        // after it are left untouched.
        revisionsIndexManager.remove(repoId);
        filesIndexManager.remove(repoId);
        pullreqIndexManager.remove(repoId);
    }

    @Override
    public Document getByRevisionAndTime(String revision, Integer revisionTime) throws IOException, IndexException {
        return revisionsIndexManager.getFirstByRevisionAndTime(revision, revisionTime);
    }

    @Override
    public void removeEntriesByBranch(Integer repoId, String branchName) throws IOException, IndexException {
        // Covers the revision and files indexes only. Pull request entries are not removed per
        // branch.
        revisionsIndexManager.removeEntriesByBranch(repoId, branchName);
        filesIndexManager.removeEntriesByBranch(repoId, branchName);
    }

    /**
     * Records the failure on the repository. When the exception has no localized message, a
     * generic translated text is stored instead of the exception.
     */
    private void handleUpdateError(SingleGitManager singleGitManager, Throwable e) {
        if (e.getLocalizedMessage() == null) {
            singleGitManager.setLastError(i18nManager.getText("git.error.operation"));
        } else {
            singleGitManager.setLastError(e);
        }
    }

    /**
     * Returns quietly when the repository is null, disabled or cannot be activated. Failures
     * during fetch or indexing are recorded through handleUpdateError and then rethrown to the
     * caller.
     */
    private void updateIndexImpl(SingleGitManager singleGitManager, ReindexProgressMonitor monitor)
            throws IOException, IndexException, URISyntaxException {

        if (singleGitManager != null && !singleGitManager.isDisabled()) {
           log.debug("Starting update for " + singleGitManager.getDisplayName());
            // The repository id goes to the monitor before activation, so progress is reported
            // against this repository even if activation fails.
            monitor.setCurrentIndexingRepoId(singleGitManager.getId());
            if (!singleGitManager.isActive()) {
                log.debug("attempt to activate repo " + singleGitManager.getDisplayName());
                singleGitManager.activateWithPing();

                // activateWithPing does not always leave the repository active, so the flag is
                // checked again before any fetch is tried.
                if (!singleGitManager.isActive()) {
                    log.debug("failed");
                    return;
                }

                log.debug("finished");
            }
        } else {
            log.debug("repository is null or disabled");
            return;
        }

        try {
            // The fetch runs before branches and tags are read, so the steps below see the state
            // just brought over from the remote.
            singleGitManager.fetch(monitor);
        } catch (TransportException e) {
            // A socket timeout inside a transport error also logs a hint about the timeout
            // setting. It is still recorded and rethrown like any other failure.
            if (e.getCause() instanceof SocketTimeoutException) {
                log.error("Timeout error: " + e.getCause().getMessage() + ". Increasing Git operations timeout " +
                        "value in General Settings may help");
            }
            handleUpdateError(singleGitManager, e);
            throw e;
        } catch (Throwable e) {
            handleUpdateError(singleGitManager, e);
            throw e;
        }

        // Read before the update writes a new last indexed date. A repository indexed for the
        // first time skips the final processor tasks at the end.
        boolean initialIndex = null == singleGitManager.getLastIndexedDate();
        // A fresh processor list is built for every update, so each CommitIssueCollector gathers
        // only this run's commits.
        Collection<CommitProcessor> commitProcessors = buildCommitProcessors();

        try {
            log.debug("started index modification");

            // get branches from remote
            Map<String,String> allBranches = singleGitManager.getBranches();
            Collection<String> branchesNames = allBranches.keySet();

            Map<String, String> tags = singleGitManager.getTags();
            // The details cache is handed the current main branch, branches and tags, and decides
            // itself whether to invalidate.
            cacheToBeInvalidatedOnReindex.invalidateIfNeeded(singleGitManager.getId(), singleGitManager.getNonEmptyMainBranch(), allBranches, tags);

            Collection<String> persistedBranches = singleGitManager.getPersistedBranches();
            log.debug("received persisted branches");

            // delete branches that are no longer present on remote
            Collection<String> branchesToDelete = CollectionUtils.subtract(persistedBranches, branchesNames);
            for(String branchName:branchesToDelete){
                log.debug("removing branch " + branchName);
                revisionsIndexManager.removeEntriesByBranch(singleGitManager.getId(), branchName);
                singleGitManager.deleteBranchEntry(branchName);
            }

            // The branch count is the total for the first monitor task and the divisor for the
            // percentage below.
            int totalBranches = branchesNames.size();
            int processedBranches = 0;
            String message = i18nManager.getText("git.repository.indexing", singleGitManager.getDisplayName());
            monitor.beginTask(message, totalBranches);

            int repoId = singleGitManager.getId();

            // Validation runs only when the time since the last index falls in a new interval; see
            // shouldValidateRevisions.
            if (shouldValidateRevisions(singleGitManager)) {

                if (log.isDebugEnabled()) {
                    log.debug("starting revision validation for repository " + repoId + " at "
                            + clock.getCurrentMilliseconds());
                }

                // With no persisted branches, for example on a first index, there is nothing in
                // the index to check.
                if (!persistedBranches.isEmpty()) {
                    // check if index is broken
                    boolean indexBroken = false;

                    Set<String> branches = singleGitManager.getBranches().keySet();

                    try {
                        Set<String> indexedBranches = revisionsIndexManager.getBranchesByRepository(singleGitManager.getId());
                        // The index counts as broken when it holds a branch that is not among the
                        // current branches. For example, current {master} against indexed {master,
                        // old} is broken. An empty current branch set skips this check.
                        if (!branches.isEmpty() && !branches.containsAll(indexedBranches)) {

                            String branchesDeletedJustNow = StringUtils.join(branchesToDelete, ", ");
                            String branchesFromDisk = StringUtils.join(branches, ", ");
                            String branchesFromIndex = StringUtils.join(indexedBranches, ", ");

                            log.error(
                                    "Revision index is broken. Resynchronization.\n" +
                                            "Branches deleted just now:" + branchesDeletedJustNow + "\n" +
                                            "Branches from disk: " + branchesFromDisk + "\n" +
                                            "Branches from index: " + branchesFromIndex);
                            indexBroken = true;
                        }
                    } catch (ThreadInterruptedException ex) {
                        log.info("Revision index thread has been interrupted.");
                        return;
                    } catch (Exception ex) {
                        log.error("Revision index is broken for "+ singleGitManager.getDisplayName(), ex);
                        indexBroken = true;
                    }

                    // recover index
                    if (indexBroken) {
                        log.error("Revision index is broken for " + singleGitManager.getDisplayName()
                                + ". Trying to autorecovery...");

                        // Clears the stored last indexed revisions and removes the repository's
                        // revision entries, so the branch loop below starts again from an empty
                        // revision index.
                        multipleGitRepositoryManager.clearLastIndexedRevisionsForARepo(singleGitManager);
                        revisionsIndexManager.remove(singleGitManager.getId());
                    }
                }

                if (log.isDebugEnabled()) {
                    log.debug("finished revision validation for repository " + repoId + " at "
                            + clock.getCurrentMilliseconds());
                }
            }

            // When revision indexing is off for the repository, branch indexing, notes and branch
            // progress updates are all skipped.
            if (singleGitManager.isRevisionIndexing()) {
                // Notes are read once before the loop and indexed after all the branches are done.
                List<NoteInfo> notes = singleGitManager.getNotes();
                for(String branchName : branchesNames) {
                    revisionsIndexManager.updateBranchIndex(singleGitManager.getId(), branchName, allBranches, singleGitManager,
                            commitProcessors);
                    processedBranches++;
                    // The percentage is rounded to two decimals. For example, 1 of 3 branches
                    // gives 0.3333 × 10000 = 3333.3, rounded to 3333, then divided by 100 to give
                    // 33.33. The divisor cannot be zero here because the loop runs only when there
                    // are branches.
                    Double pcnt = Math.round((double)processedBranches / totalBranches * 10000) / 100.0;

                    monitor.update(pcnt);
                }
                revisionsIndexManager.updateNotesIndex(notes, singleGitManager);
                revisionsIndexManager.applyLatestCommitIssueChanges(singleGitManager);
            }

            // When the last indexed ref belonged to a branch deleted above, the stored last
            // indexed commit info is reset.
            if (branchesToDelete.contains(singleGitManager.getLastIndexedRef())) {
                singleGitManager.resetLastIndexedCommitInfo();
            }

            // The branch task is closed and a second one-step task is opened for the pull request
            // stage.
            monitor.endTask();
            message = i18nManager.getText("git.repository.indexing", singleGitManager.getDisplayName());
            monitor.beginTask(message, 1);

            pullreqIndexManager.updatePullReqIndex(singleGitManager);

            monitor.endTask();

            //Now update indexing date and clear all errors
            singleGitManager.setLastIndexedDate(new Date());
            singleGitManager.clearLastError();
        } catch (IOException | IndexException | RuntimeException e){
            handleUpdateError(singleGitManager, e);
            throw e;
        }

        // Final tasks such as commit email notifications run only on updates after the first one.
        if (!initialIndex) {
            for (CommitProcessor commitProcessor : commitProcessors) {
                commitProcessor.runFinalTaskForRepository(
                        singleGitManager, this, monitor);
            }
        }
    }


    @Override
    public void updateIndex(@Nonnull SingleGitManager singleGitManager, ReindexProgressMonitor monitor)
            throws IOException, IndexException, URISyntaxException {
        if (!isDataCenter) {
            updateIndexImpl(singleGitManager, monitor);
        } else {
            try {
                File rootFolder = ValidationUtil.validateRoot(singleGitManager);
                Util.lockFileWithRetryStrategy(rootFolder, new UpdateIndexOperation(this, singleGitManager, monitor), log);
            } catch (InterruptedException e) {
                log.error("Failed to update indexes for repository {}: {}", singleGitManager.getDisplayName(), e);
            }
        }
    }

    /**
     * Time is divided into buckets of the configured interval counted from startOfTheWorld, and
     * validation runs when the last index and now fall in different buckets. For example, an
     * interval of 60 minutes is 3,600,000 ms; a last index 3,000,000 ms after start is in bucket
     * 0, and now at 4,000,000 ms is in bucket 1, so validation runs. A null date counts as 0.
     */
    private boolean shouldValidateRevisions(SingleGitManager gitManager) {
        Date lastIndexUpdateDateObj = gitManager.getLastIndexedDate();
        long lastIndexUpdateDate = lastIndexUpdateDateObj == null ? 0 : lastIndexUpdateDateObj.getTime();

        long interval = (long) globalSettingsManager.getGcAndRevisionValidationJobRunInterval() * 60 * 1000;
        // An interval of zero means validate on every update. It also avoids dividing by zero
        // below.
        if (interval == 0) {
            return true;
        }

        if ((lastIndexUpdateDate - startOfTheWorld) / interval != (clock.getCurrentMilliseconds() - startOfTheWorld) / interval) {
            return true;
        }
        return false;
    }

    /**
     * Builds the processors in a fixed order: smart commits, issue updates, then a
     * CommitIssueCollector. The collector's final task sends commit email notifications for the
     * repository.
     */
    public Collection<CommitProcessor> buildCommitProcessors() {

        return new ImmutableList.Builder<CommitProcessor>()
            .add(smartCommitsProcessor)
            .add(updateIssueService)
            .add(new CommitIssueCollector(new CommitIssueCollector.FinalTaskForRepo() {
                @Override
                    public void execute(CommitIssueCollector issueCollector,
                        SingleGitManager singleGitManager,
                        GitPluginIndexManager gitPluginIndexManager,
                        ReindexProgressMonitor reindexProgressMonitor) {
                if (log.isDebugEnabled()) {
                    log.debug("email notifications processing started");
                }
                try {
                    // Emails are sent only when the repository is set to send commit emails.
                    if (singleGitManager.getSendCommitEmails()) {
                        notificationManager.sendCommitNotifications(issueCollector,
                                singleGitManager, gitPluginIndexManager);
                    }
                } catch (Exception e) {
                    log.error(String.format("Unable to send email notifications for repository: %s (id: %d)",
                            singleGitManager.getDisplayName(), singleGitManager.getId()), e);
                }
                if (log.isDebugEnabled()) {
                    log.debug("email notifications processing ended");
                }
                }
            }, untrackedCommitNotificationDao, globalSettingsManager, clock)).build();
    }

}
