/*
 * Builds the data behind an issue's code review tab: the pull requests linked to the issue, each
 * with an operation status and a commit summary, plus a repository id to preselect and whether a
 * new review can be created. getData calls findRequests, which resolves both branch heads of each
 * request, collects the commits between their merge base and the target head, and reuses or
 * computes and caches a TotalInfo summary. The status of each request comes from
 * getStatusDataForRequest, which uses an issue-wide status computed once in findRequests. The
 * service keeps no mutable state of its own; everything is read through the injected managers.
 */
package com.galdatix.jira.git.comments.reviewtab;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.message.I18nResolver;
import com.galdatix.jira.git.GitPluginPermissionManager;
import com.galdatix.jira.git.ao.model.PullRequestEntryV2;
import com.galdatix.jira.git.comments.OperationsStatusData;
import com.galdatix.jira.git.comments.PullRequestData;
import com.galdatix.jira.git.comments.PullRequestInfoData;
import com.galdatix.jira.git.comments.ReviewManager;
import com.galdatix.jira.git.compatibility.IssueManagerWrapper;
import com.galdatix.jira.git.gitmanager.MultipleGitRepositoryManager;
import com.galdatix.jira.git.gitmanager.SingleGitManager;
import com.galdatix.jira.git.globalsettings.GlobalSettingsManager;
import com.galdatix.jira.git.issuetabpanels.ChangesHelper;
import com.galdatix.jira.git.issuetabpanels.summary.bean.TotalInfo;
import com.galdatix.jira.git.revisions.GitPluginIndexManager;
import com.galdatix.jira.git.revisions.PullRequestInfoIndexManager;
import com.galdatix.jira.git.revisions.RevisionInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jgit.revwalk.RevCommit;

/**
 * Service for returning data about code review for current issue.
 */
public class CodeReviewService {

    private final ChangeHistoryManager historyManager;
    private final ReviewManager reviewManager;
    private final MultipleGitRepositoryManager multipleGitRepositoryManager;
    private final GitPluginIndexManager indexManager;
    private final PullRequestInfoIndexManager pullRequestInfoIndexManager;
    private final ChangesHelper changesHelper;
    private final GlobalSettingsManager globalSettingsManager;
    private final I18nResolver i18n;
    private final IssueManager issueManager;
    private final GitPluginPermissionManager permissionManager;

    public CodeReviewService(ChangeHistoryManager changeHistoryManager, ReviewManager reviewManager,
                             MultipleGitRepositoryManager multipleGitRepositoryManager, GitPluginIndexManager indexManager,
                             ChangesHelper changesHelper, GlobalSettingsManager globalSettingsManager, I18nResolver i18n,
                             PullRequestInfoIndexManager pullRequestInfoIndexManager, IssueManager issueManager,
                             GitPluginPermissionManager permissionManager) {
        this.historyManager = changeHistoryManager;
        this.reviewManager = reviewManager;
        this.multipleGitRepositoryManager = multipleGitRepositoryManager;
        this.indexManager = indexManager;
        this.changesHelper = changesHelper;
        this.globalSettingsManager = globalSettingsManager;
        this.i18n = i18n;
        this.pullRequestInfoIndexManager = pullRequestInfoIndexManager;
        this.issueManager = issueManager;
        this.permissionManager = permissionManager;
    }

    /**
     * Returns null when there is no user, or when the issue has neither indexed commits nor pull
     * requests; the panel then shows its no-revision action. Otherwise lastRepoId is picked in
     * this order: the repository of the first indexed commit, then the first request repository
     * that is usable by this user, then the first accessible repository that allows review. It may
     * stay null if none match.
     */
    public CodeReviewTabData getData(Issue issue, ApplicationUser currentUser) throws Exception {
        if (currentUser == null) {
            return null;
        }
        Integer lastRepoId = null;
        List<PullRequestInfoData> requestsInfo = findRequests(issue);
        // Looks up commits under every key the issue has had, so commits that mention a former key
        // still count.
        RevisionInfo firstFoundLogEntry = indexManager.hasLogEntriesByIssue(getIssueKeys(issue));
        if (firstFoundLogEntry == null) {
            if ((requestsInfo == null) || requestsInfo.isEmpty()) {
                return null;
            }
        } else {
            lastRepoId = firstFoundLogEntry.getRepositoryId();
        }

        // Only reached when no indexed commit was found; the request's repository must exist, be
        // enabled and active, be readable by the user and allow code review.
        if ((lastRepoId == null) && (requestsInfo != null) && !requestsInfo.isEmpty()) {
            for (PullRequestInfoData data : requestsInfo) {
                Integer repoId = data.getPullRequest().getRepoId();
                SingleGitManager gitManager = (SingleGitManager)multipleGitRepositoryManager.getGitManager(repoId);
                if ((gitManager != null) && !gitManager.isDisabled() && gitManager.isActive() &&
                        permissionManager.hasReadAccessByRepository(repoId, currentUser) &&
                        reviewManager.isCodeReviewAllowed(gitManager)) {
                    lastRepoId = gitManager.getId();
                    break;
                }
            }
        }
        // Last fallback: the first repository the user can access that allows review, in the order
        // the permission manager returns them.
        if (lastRepoId == null) {
            for (SingleGitManager gitManager : permissionManager.getAccessedRepositoriesForUser(currentUser)) {
                if (reviewManager.isCodeReviewAllowed(gitManager)) {
                    lastRepoId = gitManager.getId();
                    break;
                }
            }
        }
        // A null message means a review can be created, so the flag passed next is derived from it
        // rather than checked separately.
        String errorMessageWhyCantCreateReview = isPossibleCreateReview(issue);
        return new CodeReviewTabData(requestsInfo, lastRepoId, issue.getKey(), errorMessageWhyCantCreateReview == null, errorMessageWhyCantCreateReview);
    }

    /**
     * Requests whose repository manager can't be found are skipped, so the result can be shorter
     * than the request collection. If either branch can't be resolved, the request is kept with a
     * branch-deleted status and an empty summary.
     */
    private List<PullRequestInfoData> findRequests(Issue issue) throws Exception {
        List<PullRequestInfoData> requestsInfo;
        Collection<PullRequestData> requests = reviewManager.getRequestsForIssue(issue);
        final PullRequestData openRequest = findOpenRequest(requests);
        // Computed once: when any request for the issue is open, each non-open request reports
        // that a second one can't be opened for this issue.
        final OperationsStatusData issueStatusData = (openRequest == null) ? null : OperationsStatusData.createImpossibleToOpenSecondForIssue(issue.getKey(), openRequest.getId());
        requestsInfo = new ArrayList<>(requests.size());
        for (PullRequestData request : requests) {
        	List<RevisionInfo> logEntries;
        	OperationsStatusData statusData = getStatusDataForRequest(request, issueStatusData);
        	SingleGitManager repository = (SingleGitManager)multipleGitRepositoryManager.getGitManager(request.getRepoId());
        	if (null == repository) {
        		continue;
        	}
        	// Both ref lookups can return null, for example when a branch no longer exists; both
        	// heads are needed below.
        	RevCommit base = repository.getLogEntryByBranch(request.getFromRef());
            RevCommit compare = repository.getLogEntryByBranch(request.getToRef());
		
            logEntries = new ArrayList<RevisionInfo>();
			if ((null != base) && (null != compare)) {
				// base is replaced by the merge base of the two heads; if there is none,
				// logEntries stays empty but a summary is still built, with a null base name.
				base = repository.getMergeBase(compare.getName(), base.getName());
				
				if (null != base) {
                    final Iterable<RevCommit> diffCommits = repository.getDiffCommits(base, compare);
                    for (final RevCommit revCommit: diffCommits) {
                        final RevisionInfo revisionInfo = new RevisionInfo();
                        revisionInfo.setCommit(revCommit);
                        revisionInfo.setRepositoryId(request.getRepoId());
                        logEntries.add(revisionInfo);
                    }
				}

                // summary is cached per request and compared revision
                TotalInfo totalInfo = pullRequestInfoIndexManager.getTotalInfoByIdAndRevision(request.getId(), null != compare? compare.getName() : null);
                // On a cache miss the summary is computed from logEntries and stored under the
                // request id and the target head name. compare is non-null in this branch, so new
                // commits on the target branch give a new cache key.
                if (null == totalInfo) {
                	totalInfo = new TotalInfo();
            	    changesHelper.buildCodeReviewTabData(logEntries, request.getId(), null != base? base.getName() : null, null != compare? compare.getName() : null,
            	    		totalInfo); 
            	    pullRequestInfoIndexManager.setPullRequestInfo(request.getId(), null != compare? compare.getName() : null, totalInfo);
                }
			    requestsInfo.add(new PullRequestInfoData(request, statusData, totalInfo));
			} else {
				// Overrides any status computed earlier, because a request whose branches are gone
				// can't be worked on.
				statusData = OperationsStatusData.createBranchDeleted(request.getIssueKey());
				requestsInfo.add(new PullRequestInfoData(request, statusData, new TotalInfo()));
			}
        }
        return requestsInfo;
    }

    /**
     * Returns the first OPEN request in iteration order, or null.
     */
    private PullRequestData findOpenRequest(Collection<PullRequestData> requests) {
        for (PullRequestData request : requests) {
            if (request.getState() == PullRequestEntryV2.State.OPEN) {
                return request;
            }
        }
        return null;
    }

    /**
     * Checks run in this order and the first match wins: request creation turned off globally,
     * review not allowed for the request's repository, the request itself open (null, no
     * restriction), the issue-wide status, and finally another open request with the same from and
     * to refs in that repository. A null result means no restriction.
     */
    private OperationsStatusData getStatusDataForRequest(PullRequestData request, OperationsStatusData issueStatusData) {
        if (!globalSettingsManager.getEnabledPullReqCreation()) {
            return OperationsStatusData.createPullreqCreationDisabled(request.getIssueKey());
        }
        if (!reviewManager.isCodeReviewAllowed(request.getRepoId())) {
            return OperationsStatusData.createGitViewerDisabled(request.getIssueKey());
        }
        if (request.getState() == PullRequestEntryV2.State.OPEN) {
            return null;
        }
        if (issueStatusData != null) {
            return issueStatusData;
        }
        PullRequestData openRequest = reviewManager.findOpenRequest(request.getRepoId(), request.getFromRef(), request.getToRef());
        if (openRequest == null) {
            return null;
        }
        return OperationsStatusData.createImpossibleForCompareParams(openRequest);
    }

    /**
     * Gathers the "from" values of the issue's Key change history, the current key, and all keys
     * reported by IssueManagerWrapper. The set drops duplicates; for example, an issue moved from
     * A-1 to B-7 gives {A-1, B-7}.
     */
    protected Collection<String> getIssueKeys(Issue issue) {
        final Collection<ChangeItemBean> history = historyManager.getChangeItemsForField(issue, "Key");
        Set<String> issueKeys = new HashSet<String>();
        for(ChangeItemBean itemBean: history) {
            issueKeys.add(itemBean.getFromString());
        }
        final Set<String> jiraIssueKeys = IssueManagerWrapper.getAllIssueKeys(issueManager, issue);
        issueKeys.add(issue.getKey());
        issueKeys.addAll(jiraIssueKeys);
        return issueKeys;
    }

    /**
     * Asks the review manager for an operation status that depends only on the issue key. A null
     * status means creation is possible, and null is returned. Otherwise the reason text is
     * localized with i18n.
     */
    private String isPossibleCreateReview(Issue issue) {
        OperationsStatusData operationStatus = reviewManager.getOperationsStatus(null, issue.getKey(), null, null, null);
        if (operationStatus == null) {
            return null;
        }
        return operationStatus.getReasonMsg(i18n);
    }

}
