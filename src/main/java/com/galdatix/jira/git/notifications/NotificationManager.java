/*
 * Emails each subscriber of a repository or issue about recent commits that reference that issue.
 * sendCommitNotifications walks the commits grouped by issue key and drops those older than the
 * repository's email window. For each subscriber it then keeps only the commits that subscriber
 * may see and wants, builds template data for at most ten of them, and mails it with the commit
 * authors as reply-to. File lists are filled in lazily on the shared RevisionInfo objects, so
 * later subscribers reuse what earlier ones loaded. A wrapper around the user utility binds the
 * recipient as the viewer, because no request user is involved while mailing.
 */
package com.galdatix.jira.git.notifications;

import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.index.IndexException;
import com.atlassian.jira.plugin.issuetabpanel.GetActionsRequest;
import com.atlassian.jira.plugin.issuetabpanel.ShowPanelRequest;
import com.atlassian.jira.project.browse.BrowseContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.preferences.ExtendedPreferences;
import com.atlassian.jira.user.preferences.UserPreferencesManager;
import com.alnodex.common.bean.AuthorInfo;
import com.google.common.annotations.VisibleForTesting;
import com.galdatix.jira.git.GitPluginPermissionManager;
import com.galdatix.jira.git.ao.dao.CodeReviewDao;
import com.galdatix.jira.git.ao.dao.SmartCommitsDao;
import com.galdatix.jira.git.gitmanager.MultipleGitRepositoryManager;
import com.galdatix.jira.git.gitmanager.SingleGitManager;
import com.galdatix.jira.git.issuetabpanels.ChangesHelper;
import com.galdatix.jira.git.issuetabpanels.changes.RepositoryDataBuilder;
import com.galdatix.jira.git.issuetabpanels.changes.RevisionData;
import com.galdatix.jira.git.issuetabpanels.changes.RevisionDataBuilder;
import com.galdatix.jira.git.rest.UserProfileManager;
import com.galdatix.jira.git.revisions.CommitIssueCollector;
import com.galdatix.jira.git.revisions.GitPluginIndexManager;
import com.galdatix.jira.git.revisions.RevisionInfo;
import com.galdatix.jira.git.users.GitJiraUsersUtil;
import com.galdatix.jira.git.utils.Clock;
import com.galdatix.jira.git.utils.JiraEmailUtils;
import com.galdatix.jira.git.utils.UrlManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.annotation.Nullable;
import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.mail.EmailException;
import org.apache.log4j.Logger;
import org.eclipse.jgit.revwalk.RevCommit;

public class NotificationManager {
    public static final String NOTIFICATION_ISSUE_KEY = "NOTIFICATION_ISSUE_KEY";
    public static final String NOTIFICATION_ISSUE_COMMITS = "NOTIFICATION_ISSUE_COMMITS";

    /**
     * Passes every call straight through to the wrapped utility, except the one-argument avatar
     * lookup and the current-user ISO formatting. Those two use the fixed viewer given at
     * construction, which buildGitRevisionsData sets to the mail recipient.
     */
    private static class GitJiraUsersUtilWrapper implements GitJiraUsersUtil {
        private final GitJiraUsersUtil wrapped;
        private final ApplicationUser viewer;

        public GitJiraUsersUtilWrapper(GitJiraUsersUtil wrapped, ApplicationUser viewer) {
            this.wrapped = wrapped;
            this.viewer = viewer;
        }

        @Override
        public ApplicationUser findJiraUserByRevision(RevCommit revision) {
            return wrapped.findJiraUserByRevision(revision);
        }

        @Override
        public AuthorInfo getAuthorInfoByJiraName(String jiraName) {
            return wrapped.getAuthorInfoByJiraName(jiraName);
        }

        @Override
        public AuthorInfo getAuthorDataByRevision(RevCommit commit) {
            return wrapped.getAuthorDataByRevision(commit);
        }

        @Override
        public String getUserProfileUrl(ApplicationUser user) {
            return wrapped.getUserProfileUrl(user);
        }

        @Override
        public String getUserAvatarUrl(ApplicationUser user) {
            return wrapped.getUserAvatarUrl(viewer, user);
        }

        @Override
        public String getUserAvatarUrl(ApplicationUser remoteUser, ApplicationUser user) {
            return wrapped.getUserAvatarUrl(remoteUser, user);
        }

        @Override
        public ApplicationUser getUserByEmail(String email) {
            return wrapped.getUserByEmail(email);
        }

        @Override
        public ApplicationUser getUserByUsername(String username) {
            return wrapped.getUserByUsername(username);
        }

        @Override
        public ApplicationUser extractAssignee(Issue issue) {
            return wrapped.extractAssignee(issue);
        }

        @Override
        public ApplicationUser getRemoteUserFromRequest(GetActionsRequest request) {
            return wrapped.getRemoteUserFromRequest(request);
        }

        @Override
        public ApplicationUser getRemoteUserFromRequest(ShowPanelRequest request) {
            return wrapped.getRemoteUserFromRequest(request);
        }

        @Override
        public ApplicationUser getUserFromBrowseContext(BrowseContext context) {
            return wrapped.getUserFromBrowseContext(context);
        }

        @Override
        public TimeZone getTimeZoneForUser(ApplicationUser user) {
            return wrapped.getTimeZoneForUser(user);
        }

        @Nullable
        @Override
        public String formatToIsoForUser(Date date, ApplicationUser applicationUser) {
            return wrapped.formatToIsoForUser(date, applicationUser);
        }

        @Nullable
        @Override
        public String formatToIsoForCurrentUser(Date date) {
            // Formats for the stored viewer rather than for any logged-in user, so dates in the
            // mail are rendered for the recipient.
            return wrapped.formatToIsoForUser(date, viewer);
        }
    }

    private static Logger log = Logger.getLogger(NotificationManager.class);

    private static final String EMAIL_TITLE_TEMPLATE = "templates/plugins/git/email/git-commits-title.vm";
    private static final String EMAIL_BODY_TEMPLATE = "templates/plugins/git/email/git-commits.vm";
    private static final String ERROR_LOG_MESSAGE_TEMPLATE = "Unable to send email about commits for issue %s to user %s for repo %s (id: %d)";

    /**
     * Caps on one email: RevisionDataBuilder lists at most 20 files per commit, and only the first
     * 10 matching commits are rendered, with the rest counted in moreCommitsCount.
     */
    private static final int MAX_FILES_PER_COMMIT = 20;
    private static final int MAX_COMMITS_PER_EMAIL = 10;

    private final WatchersProvider issueSubscriberProvider;
    private final IssueManager issueManager;
    private final JiraEmailUtils jiraEmailUtils;
    private final GitPluginPermissionManager gitPluginPermissionManager;
    private final GitJiraUsersUtil gitJiraUsersUtil;
    private final MultipleGitRepositoryManager multipleGitRepositoryManager;
    private final CodeReviewDao codeReviewDao;
    private final UrlManager urlManager;
    private final UserPreferencesManager userPreferencesManager;
    private final UserProfileManager userProfileManager;
    private final ChangesHelper changesHelper;
    private final DateTimeFormatter dateTimeFormatterFactory;
    private final Clock clock;
    private final SmartCommitsDao smartCommitsDao;

    public NotificationManager(WatchersProvider issueSubscriberProvider, IssueManager issueManager,
            GitPluginPermissionManager gitPermissionManager, JiraEmailUtils jiraEmailUtils,
            GitJiraUsersUtil gitJiraUsersUtil, MultipleGitRepositoryManager multipleGitRepositoryManager,
            CodeReviewDao codeReviewDao, UrlManager urlManager,
            UserPreferencesManager userPreferencesManager,
            UserProfileManager userProfileManager,
            ChangesHelper changesHelper,
            DateTimeFormatter dateTimeFormatterFactory,
            Clock clock,
            SmartCommitsDao smartCommitsDao) {
        this.issueSubscriberProvider = issueSubscriberProvider;
        this.issueManager = issueManager;
        gitPluginPermissionManager = gitPermissionManager;
        this.jiraEmailUtils = jiraEmailUtils;
        this.gitJiraUsersUtil = gitJiraUsersUtil;
        this.multipleGitRepositoryManager = multipleGitRepositoryManager;
        this.codeReviewDao = codeReviewDao;
        this.urlManager = urlManager;
        this.userPreferencesManager = userPreferencesManager;
        this.userProfileManager = userProfileManager;
        this.changesHelper = changesHelper;
        this.dateTimeFormatterFactory = dateTimeFormatterFactory;
        this.clock = clock;
        this.smartCommitsDao = smartCommitsDao;
    }

    /**
     * Sends e-mails about new commits to the repository watchers and to the subscribers
     * of each issue the commits refer to.
     *
     * @param issueCollector        - collector of commits for the specific project issues
     * @param singleGitManager           - specific project GIT manager
     * @param gitPluginIndexManager - Git Plugin index manager object
     */
    public void sendCommitNotifications(
            CommitIssueCollector issueCollector,
            SingleGitManager singleGitManager,
            GitPluginIndexManager gitPluginIndexManager
    ) throws IOException, IndexException {

        // Each entry pairs an issue key with the commits that mention it; a key whose issue cannot
        // be loaded yields a null issue, which the later steps handle by falling back to
        // repository-level checks.
        for (Map.Entry<String, List<RevisionInfo>> entry : issueCollector.getLogEntriesByIssueKeys().entrySet()) {
            String issueKey = entry.getKey();

            // Only commits inside the repository's email window are kept, see filterOldCommits;
            // older ones are never mailed.
            List<RevisionInfo> newCommits = filterOldCommits(singleGitManager, entry.getValue());

            final MutableIssue issue = issueManager.getIssueObject(issueKey);

            // Runs once per issue, before the per-watcher loop; any commit still without files
            // afterwards gets them computed in filterCommitListForWatcher.
            gitPluginIndexManager.searchFileInfoAndFillLogEntries(newCommits);

            // Repository watchers plus, when the issue exists, the issue's notification
            // recipients, deduplicated by user name.
            Collection<ApplicationUser> issueSubsribers = issueSubscriberProvider.getRepoSubscribers(issue, singleGitManager);

            for (final ApplicationUser user : issueSubsribers) {

                // Users who turned commit emails off in their plugin profile are skipped before
                // any filtering work.
                if (!userProfileManager.getSendCommitEmails(user)) {
                    continue;
                }

                List<RevisionInfo> commitsForWatcher = filterCommitListForWatcher(newCommits, user, singleGitManager, gitPluginIndexManager, issue);
                // Example: 14 commits for this watcher give a view of the first 10 and a
                // moreCommitsCount of 4. Taking the view before the empty check is harmless,
                // because subList(0, 0) on an empty list is valid.
                List<RevisionInfo> truncatedCommits = commitsForWatcher.subList(0, Math.min(commitsForWatcher.size(), MAX_COMMITS_PER_EMAIL));

                if(commitsForWatcher.isEmpty()) {
                    continue;
                }
                // Code access is checked per repository here, separately from the project-based
                // check in filterCommitListForWatcher. Without that access, or when the repository
                // viewer is disabled, mappedManagers is empty and every commit's repository data
                // gets the mapped flag false.
                final boolean userHasAccessToCode = gitPluginPermissionManager
                        .hasReadAccessByRepository(singleGitManager.getId(), user);
                final Collection<SingleGitManager> mappedManagers = (userHasAccessToCode && singleGitManager.isGitViewerEnabled())
                        ? Collections.singleton(singleGitManager)
                        : Collections.<SingleGitManager>emptyList();

                final List<ExtendedRevisionData> dataList = buildGitRevisionsData(truncatedCommits, user, mappedManagers);
                // Sorting happens after truncation, so the ten rendered commits are the first ten
                // in collection order, not the first ten by this comparator.
                Collections.sort(dataList, new ChangesHelper.RevisionDataComparator());

                // Variables for the title and body Velocity templates; issueSummary is null when
                // the issue key did not resolve.
                final Map<String, Object> context = new HashMap<String, Object>();
                context.put("commits", dataList);
                context.put("moreCommitsCount", commitsForWatcher.size() - truncatedCommits.size());
                context.put("issueKey", issueKey);
                context.put("issueSummary", null != issue ? issue.getSummary() : null);
                context.put("repoName", singleGitManager.getDisplayName());
                context.put("repoId", singleGitManager.getId());
                context.put("contextPath", urlManager.getJiraBaseUrlNotFromUserContext());

                try {
                    jiraEmailUtils.sendMail(user, EMAIL_TITLE_TEMPLATE, EMAIL_BODY_TEMPLATE, context, buildReplyTo(dataList));
                } catch (MessagingException | EmailException | IOException e) {
                    // A failure for one user is only logged and the loop continues, so the other
                    // subscribers still get their mail.
                    log.error(String.format(ERROR_LOG_MESSAGE_TEMPLATE, issueKey, user, singleGitManager.getDisplayName(), singleGitManager.getId()), e);
                }
            }
        }
    }

    /**
     * Returns, in input order, the commits this watcher should hear about. The result is empty
     * when the watcher lacks read access; otherwise it holds every commit except the watcher's
     * own, which are kept only when 'user.notify.own.changes' is set. Commits still missing file
     * lists get them computed and written to the index. The RevisionInfo objects are shared across
     * watchers, so later watchers see the filled lists; skipped own commits are not filled.
     */
    @VisibleForTesting
    protected List<RevisionInfo> filterCommitListForWatcher(List<RevisionInfo> collectedCommits, ApplicationUser watcher,
                                                            SingleGitManager singleGitManager, GitPluginIndexManager gitPluginIndexManager, Issue issue) {
        List<RevisionInfo> selectedCommits = new ArrayList<RevisionInfo>();

        // check if user has access to commit, if not return empty list
        if (!userHasAccessToCommit(watcher, issue, singleGitManager)) {
            return selectedCommits;
        }

        ExtendedPreferences prefs = userPreferencesManager.getExtendedPreferences(watcher);
        boolean notifyOwnChanges = prefs.getBoolean("user.notify.own.changes");

        for (RevisionInfo revisionInfo : collectedCommits) {
            // A null result never equals the watcher, so commits with no matching Jira user are
            // always kept.
            ApplicationUser committer = gitJiraUsersUtil.findJiraUserByRevision(revisionInfo.getCommit());

            if (watcher.equals(committer) && !notifyOwnChanges) {
                continue;
            }

            if (revisionInfo.getFiles() == null) {
                revisionInfo.setFiles(changesHelper.getFileInfos(singleGitManager, revisionInfo.getCommit()));
                try {
                    // Index write failures are only logged; the files are already set on the
                    // RevisionInfo, so the email still lists them.
                    gitPluginIndexManager.setFilesInfoForRevision(revisionInfo.getRepositoryId(), revisionInfo.getCommit(), revisionInfo.getFiles());
                } catch (IndexException | IOException e) {
                    log.error("Unable to save files info for revision to index", e);
                }
            }

            selectedCommits.add(revisionInfo);
        }

        return selectedCommits;
    }

    /**
     * With an issue, access follows the issue's project; with no issue, it falls back to read
     * access on the repository itself.
     */
    private boolean userHasAccessToCommit(ApplicationUser watcher, Issue issue, SingleGitManager singleGitManager) {
        return (issue != null
                    && gitPluginPermissionManager.hasReadAccessByProject(issue.getProjectObject().getId(), watcher))
                || (issue == null
                    && gitPluginPermissionManager.hasReadAccessByRepository(singleGitManager.getId(), watcher));
    }

    /**
     * An author email string may hold several addresses, so InternetAddress.parse splits it and
     * each bare address goes into a set. For example, two commits by the same author give one
     * entry. Unparseable values are logged and skipped, the join order follows the HashSet and is
     * unspecified, and an empty commit list gives an empty string.
     */
    private String buildReplyTo(Collection<ExtendedRevisionData> commits) {
        Set<String> emails = new HashSet<String>();
        for (RevisionData commit : commits) {
            String email = commit.getAuthor().getEmail();
            try {
                InternetAddress[] addresses = InternetAddress.parse(email);
                for (InternetAddress address : addresses) {
                    emails.add(address.getAddress());
                }
            } catch (AddressException e) {
                log.warn("Committer " + commit.getAuthor().getDisplayName() + " has incorrect email address: " + email);
            }
        }

        return StringUtils.join(emails, ", ");
    }

    public static class ExtendedRevisionData extends RevisionData {

        private String commitPerformedDateText;
        private String commitPerformedDateTextDt;
        private String commitPerformedDateTextTitle;

        public ExtendedRevisionData(RevisionData data, DateTimeFormatter formatter) {
            super(data);
            if (null != formatter) {
                commitPerformedDateText = formatter.withStyle(DateTimeStyle.COMPLETE).format(data.getTimePerformed());
                commitPerformedDateTextDt = formatter.withStyle(DateTimeStyle.ISO_8601_DATE_TIME).format(data.getTimePerformed());
                commitPerformedDateTextTitle = formatter.withStyle(DateTimeStyle.COMPLETE).format(data.getTimePerformed());
            }
        }

        public String getCommitPerformedDateText() {
            return commitPerformedDateText;
        }

        public String getCommitPerformedDateTextDt() {
            return commitPerformedDateTextDt;
        }

        public String getCommitPerformedDateTextTitle() {
            return commitPerformedDateTextTitle;
        }
    }

    /**
     * Builds git revisions data list.
     *
     * @param logEntries          - commit collection for build data list
     * @param mappingRepositories - repositories that is filtered for URL mapping in Jira
     * @return git revisions data
     */
    private List<ExtendedRevisionData> buildGitRevisionsData(
            List<RevisionInfo> logEntries,
            ApplicationUser remoteUser,
            Collection<SingleGitManager> mappingRepositories
    ) {
        if (logEntries == null || logEntries.isEmpty()) {
            return Collections.<ExtendedRevisionData>emptyList();
        }

        List<ExtendedRevisionData> revisionDataItems = new ArrayList<ExtendedRevisionData>(logEntries.size());

        final long unexistingRepoId = 0L;
        // The repository and revision builders are created once and reused for every entry. Each
        // iteration sets fresh repository and commit data before build, so nothing from one commit
        // carries into the next.
        RepositoryDataBuilder repoDataBuilder = new RepositoryDataBuilder(multipleGitRepositoryManager, unexistingRepoId);

        // The wrapper makes avatars and current-user dates resolve for remoteUser, the mail
        // recipient.
        RevisionDataBuilder revisionDataBuilder = new RevisionDataBuilder(multipleGitRepositoryManager,
                codeReviewDao, new GitJiraUsersUtilWrapper(gitJiraUsersUtil, remoteUser), urlManager, smartCommitsDao);
        revisionDataBuilder.setMaxFilesNumber(MAX_FILES_PER_COMMIT);

        DateTimeFormatter formatter = getFormatter(remoteUser);

        for (RevisionInfo entry : logEntries) {

            // The repository is looked up from each commit's own id and cast to SingleGitManager.
            SingleGitManager repository = (SingleGitManager) multipleGitRepositoryManager.getGitManager(entry.getRepositoryId());

            // Files are computed here only if neither the index nor the watcher filter supplied
            // them; unlike in the filter, this result is not written to the index.
            if (entry.getFiles() == null) {
                entry.setFiles(changesHelper.getFileInfos(repository, entry.getCommit()));
            }

            // The mapped flag is true only when the commit's repository is in mappingRepositories,
            // which sendCommitNotifications fills only for readers of a viewer-enabled repository.
            repoDataBuilder.setRepoInfo(repository.getId(), mappingRepositories.contains(repository));

            revisionDataBuilder.setRepositoryData(repoDataBuilder.build());
            revisionDataBuilder.setCommitInfo(entry.getCommit(), entry.getBranches(), entry.getFiles(), entry.getNotes());

            revisionDataItems.add(new ExtendedRevisionData(revisionDataBuilder.build(), formatter));
        }

        return revisionDataItems;
    }

    /**
     * Keeps, in input order, the commits newer than the repository's window, comparing in whole
     * minutes. Example: with now at 1,000,000 minutes and a 60-minute window, the cutoff is
     * 999,940. A commit at 999,941 minutes is kept, and one at exactly 999,940 is dropped because
     * the test is strict.
     */
    private List<RevisionInfo> filterOldCommits(SingleGitManager gitManager, List<RevisionInfo> revisions) {
        List<RevisionInfo> result = new ArrayList<RevisionInfo>();

        int currentTimeMinutes = (int) (clock.getCurrentMilliseconds() / 60000L);
        int latestCommitTimeMinutes = currentTimeMinutes - gitManager.getMaxMinsToCommitEmail();

        for (RevisionInfo revision : revisions) {
            // commit time is in seconds
            int commitTimeMinutes = revision.getCommit().getCommitTime() / 60;

            if (commitTimeMinutes > latestCommitTimeMinutes) {
                result.add(revision);
            }
        }

        return result;
    }

    /**
     * The formatter is bound to the recipient, so dates follow that user's time zone and locale
     * rather than the server's.
     */
    private DateTimeFormatter getFormatter(ApplicationUser user) {
        return dateTimeFormatterFactory.forUser(user);
    }
}
