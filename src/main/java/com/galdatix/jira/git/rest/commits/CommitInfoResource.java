/*
 * Serves GET endpoints under /commit-info that look up commits in a configured repository and
 * return them as JSON. Every endpoint first checks the caller's access to the repository. A single
 * commit, a range and a file listing need diff access; paged history and counting need only read
 * access. Revision strings are then resolved to RevCommits through the repository's
 * SingleGitManager. Each commit goes through createCommitInfo, which gathers the comment count,
 * smart-commit result, author data and linked issue summary. Bad input becomes an
 * IllegalArgumentException with a localized message plus the request parameters.
 */
package com.galdatix.jira.git.rest.commits;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.JiraKeyUtils;
import com.alnodex.common.bean.AuthorInfo;
import com.google.common.collect.Lists;
import com.galdatix.jira.git.GitPluginPermissionManager;
import com.galdatix.jira.git.ao.dao.CodeReviewDao;
import com.galdatix.jira.git.ao.dao.SmartCommitsDao;
import com.galdatix.jira.git.ao.model.SCRegistration;
import com.galdatix.jira.git.exception.AccessDeniedException;
import com.galdatix.jira.git.exception.UnauthorizedException;
import com.galdatix.jira.git.gitmanager.MultipleGitRepositoryManager;
import com.galdatix.jira.git.gitmanager.SingleGitManager;
import com.galdatix.jira.git.issuetabpanels.ChangesHelper;
import com.galdatix.jira.git.issuetabpanels.changes.RevisionData;
import com.galdatix.jira.git.issuetabpanels.summary.bean.FileInfo;
import com.galdatix.jira.git.revisions.GitPluginIndexManager;
import com.galdatix.jira.git.revisions.RevisionIndexer;
import com.galdatix.jira.git.revisions.RevisionInfo;
import com.galdatix.jira.git.smartcommits.SmartCommitsUtil;
import com.galdatix.jira.git.users.GitJiraUsersUtil;
import com.galdatix.jira.git.utils.I18nManager;
import com.galdatix.jira.git.utils.UrlManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jgit.revwalk.RevCommit;

@Path("/commit-info")
public class CommitInfoResource {

	private final I18nManager i18nManager;
	/**
	 * Maps repository ids to per-repository git managers. Every lookup in this class casts the
	 * result to SingleGitManager.
	 */
	private final MultipleGitRepositoryManager manager;
	private final GitJiraUsersUtil gitJiraUsersUtil;
	private final GitPluginPermissionManager gitPluginPermissionManager;
	private final CodeReviewDao codeReviewDao;
	private final ChangesHelper changesHelper;
	private final GitPluginIndexManager gitPluginIndexManager;
	private final SmartCommitsDao smartCommitsDao;
	private final RevisionIndexer revisionIndexer;
	private final UrlManager urlManager;
    private final IssueManager issueManager;

    public CommitInfoResource(MultipleGitRepositoryManager manager,
							  GitJiraUsersUtil gitJiraUsersUtil,
							  IssueManager issueManager,
							  I18nManager i18nManager,
							  GitPluginPermissionManager gitPluginPermissionManager,
							  CodeReviewDao codeReviewDao,
							  ChangesHelper changesHelper,
							  GitPluginIndexManager gitPluginIndexManager,
							  SmartCommitsDao smartCommitsDao,
							  RevisionIndexer revisionIndexer,
							  UrlManager urlManager) {
		this.manager = manager;
		this.gitJiraUsersUtil = gitJiraUsersUtil;
		this.i18nManager = i18nManager;
		this.gitPluginPermissionManager = gitPluginPermissionManager;
		this.codeReviewDao = codeReviewDao;
		this.changesHelper = changesHelper;
		this.gitPluginIndexManager = gitPluginIndexManager;
		this.smartCommitsDao = smartCommitsDao;
		this.revisionIndexer = revisionIndexer;
		this.urlManager = urlManager;
		this.issueManager = issueManager;
	}

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getCommitInfo(@QueryParam("repoId") int repoId, @QueryParam("revision") String revision)
			throws Exception {
		// The permission check comes before input validation, so a caller without diff access gets
		// AccessDeniedException even for a blank revision.
		checkDiffPermissions(repoId);
		Map<String, Object> response = new HashMap<String, Object>();
		if (StringUtils.isBlank(revision)) {
			throw prepareException("git.error.empty.revision",
					String.format("%s=%d; %s=%s", "repoId", repoId, "revision", revision));
		}
		// "success" is the string "true", not a boolean. It is set before the lookup, but any
		// later failure throws, so the map is dropped.
		response.put("success", "true");
		RevCommit commit = getCommit(repoId, revision);
		if (commit == null) {
			// The revision is also passed as a message argument for the localized text, besides
			// appearing in the parameter string.
			throw prepareException("git.error.revision.not.found",
					String.format("%s=%d; %s=%s", "repoId", repoId, "revision", revision), revision);
		}
		// If the manager registered for this repository id is not a SingleGitManager, this cast
		// throws ClassCastException.
		SingleGitManager repository = (SingleGitManager) manager.getGitManager(repoId);
		CommitInfo commitInfo = createCommitInfo(repository, commit);
		response.put("commit", commitInfo);
		response.put("isGitViewerEnabled", manager.getGitManager(repoId).isGitViewerEnabled());
		return Response.ok(response).build();
	}

	@GET
	@Path("/range")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getRangeCommitInfo(@QueryParam("repoId") int repoId,
			@QueryParam("revisionA") String revisionA, @QueryParam("revisionB") String revisionB,
			@QueryParam("path") String path)
					throws Exception {
		checkDiffPermissions(repoId);
		Map<String, Object> response = new HashMap<String, Object>();
		// Both ends of the range are required. path is never checked and may be null or blank.
		if (StringUtils.isBlank(revisionA) || StringUtils.isBlank(revisionB)) {
			throw prepareException("git.error.empty.revision.range",
					String.format("%s=%d; %s=%s; %s=%s; %s=%s", "repoId", repoId,
							"revisionA", revisionA, "revisionB", revisionB, "path", path));
		}
		response.put("success", "true");
		// Both revisions are resolved before the shared null check, so the error does not say
		// which one was not found.
		RevCommit from = getCommit(repoId, revisionA);
		RevCommit to = getCommit(repoId, revisionB);
		if (from == null || to == null) {
			throw prepareException("git.error.revision.not.found.range",
					String.format("%s=%d; %s=%s; %s=%s; %s=%s", "repoId", repoId, "revisionA", revisionA,
							"revisionB", revisionB, "path", path));
		}
		// This list comes back in the reverse of the repository's log order; see the range
		// overload of getCommits.
		response.put("commits", getCommits(repoId, from, to, path));
		response.put("isGitViewerEnabled", manager.getGitManager(repoId).isGitViewerEnabled());
		return Response.ok(response).build();
	}

	@GET
	@Path("/from")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getCommitsInfoFrom(@QueryParam("repoId") int repoId,
			@QueryParam("revision") String revision, @QueryParam("path") String path,
			@QueryParam("skipCount") int skipCount, @QueryParam("showCount") int showCount)
					throws Exception {
		checkReadPermissions(repoId);
		Map<String, Object> response = new HashMap<String, Object>();
		if (StringUtils.isBlank(revision)) {
			throw prepareException("git.error.empty.revision.range",
					String.format("%s=%d; %s=%s; %s=%s; %s=%d; %s=%d",
							"repoId", repoId, "revision", revision,
							"path", path, "skip", skipCount,
							"count", showCount));
		}
		response.put("success", "true");
		RevCommit from = getCommit(repoId, revision);
		if (from == null) {
			throw prepareException("git.error.revision.not.found.range",
					String.format("%s=%d; %s=%s; %s=%s; %s=%d; %s=%d",
							"repoId", repoId, "revision", revision,
							"path", path, "skip", skipCount,
							"count", showCount));
		}
		// skipCount and showCount are primitive ints, so they default to 0 when the query omits
		// them.
		response.put("commits", getCommits(repoId, from, path, skipCount, showCount));
		return Response.ok(response).build();
	}

	@GET
	@Path("/commits-count")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getCommitsCount(@QueryParam("repoId") int repoId,
			@QueryParam("revision") String revision, @QueryParam("path") String path)
					throws Exception {
		checkReadPermissions(repoId);
		Map<String, Object> response = new HashMap<String, Object>();
		if (StringUtils.isBlank(revision)) {
			throw prepareException("git.error.empty.revision.range",
					String.format("%s=%d; %s=%s; %s=%s",
							"repoId", repoId, "revision", revision,
							"path", path));
		}
		response.put("success", "true");
		RevCommit from = getCommit(repoId, revision);
		if (from == null) {
			throw prepareException("git.error.revision.not.found.range",
					String.format("%s=%d; %s=%s; %s=%s",
							"repoId", repoId, "revision", revision,
							"path", path));
		}
		// The count is produced by loading the matching history and taking its size, not by a
		// dedicated count query.
		response.put("commitsCount", getCommitsCount(repoId, from, path));
		return Response.ok(response).build();
	}

	@GET
	@Path("/files")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getFullCommit(@QueryParam("repoId") int repoId, @QueryParam("revision") String revision,
			@QueryParam("skip") int skip, @QueryParam("count") int count)
					throws Exception {
		checkDiffPermissions(repoId);
		// Unlike the other endpoints, this one passes the revision on without a blank check.
		RevisionInfo revisionInfo = changesHelper.getRevisionInfo(repoId, revision, null, gitPluginIndexManager);
		RevisionData commitData = changesHelper.buildGitRevisionData(revisionInfo, manager, revisionIndexer, urlManager);
		List<FileInfo> files = commitData.getFiles();
		List<String> externalFilesUrls = commitData.getExternalFilesUrls();
		int size = files.size();
		Map<String, Object> response = new HashMap<String, Object>();
		response.put("success", "true");
		// Both bounds are clamped to the list size. For example, with 10 files, skip=8 and count=5
		// give subList(8,10), which is 2 files, while skip=12 gives subList(10,10), an empty list.
		// A negative skip still throws IndexOutOfBoundsException.
		response.put("files", files.subList(Math.min(skip, size), Math.min(skip + count, size)));
		// The slice bounds come from the size of files, so a non-empty externalFilesUrls has to be
		// at least as long as files. An empty list is returned as it is.
		response.put("externalFilesUrls", externalFilesUrls.isEmpty() ? externalFilesUrls : externalFilesUrls.subList(Math.min(skip, size), Math.min(skip + count, size)));
		return Response.ok(response).build();
	}

	/**
	 * Returns null only when revCommit is null; otherwise it returns whatever the users utility
	 * gives back.
	 */
	private AuthorInfo getAuthorInfo(RevCommit revCommit) {
		AuthorInfo authorInfo = null;
		if (revCommit != null) {
            authorInfo = gitJiraUsersUtil.getAuthorDataByRevision(revCommit);
		}
		return authorInfo;
	}

	/**
	 * Returns the repository's lookup result unchanged, and callers treat null as "revision not
	 * found".
	 */
	private RevCommit getCommit(int repoId, String revision) {
		SingleGitManager repository = (SingleGitManager) manager.getGitManager(repoId);
		return repository.getLogEntry(revision);
	}
	
	private List<CommitInfo> getCommits(int repoId, RevCommit from, RevCommit to, String filePath) {
		List<CommitInfo> commitInfos = new LinkedList<CommitInfo>();
		SingleGitManager repository = (SingleGitManager) manager.getGitManager(repoId);
		Collection<RevCommit> revCommits = repository.getLogEntriesByFilePath(from, to, filePath);
		for (RevCommit revCommit : revCommits) {
			commitInfos.add(createCommitInfo(repository, revCommit));
		}
		// Guava's Lists.reverse returns a reversed view of the LinkedList, so the response order
		// is the opposite of what getLogEntriesByFilePath produced.
		return Lists.reverse(commitInfos);
	}

	/**
	 * This overload returns one page of history starting at from, with skip and count passed
	 * through and the repository's order kept.
	 */
	private List<CommitInfo> getCommits(int repoId, RevCommit from, String path, int skipCount, int showCount) {
		List<CommitInfo> commitInfos = new ArrayList<CommitInfo>();
		SingleGitManager repository = (SingleGitManager) manager.getGitManager(repoId);
		Collection<RevCommit> revCommits = repository.getLogEntriesByFilePath(from, path,
				skipCount, showCount);
		for (RevCommit revCommit : revCommits) {
			commitInfos.add(createCommitInfo(repository, revCommit));
		}
		return commitInfos;
	}

	private CommitInfo createCommitInfo(SingleGitManager repository, RevCommit revCommit) {
		// Loads the full list of review comments for the commit SHA just to take its size.
		int commentsCount = codeReviewDao.listCommentsByCommitId(revCommit.name()).size();
		// The smart-commit record is looked up by SHA and commit time, then handed as it is to
		// SmartCommitsUtil for display.
		SCRegistration smartCommit = smartCommitsDao.getSmartCommit(revCommit.name(), revCommit.getCommitTime());
		// getCommitTime is in seconds. Multiplying by 1000L does the math in long; for example,
		// 1,500,000,000 s × 1000 is larger than the int maximum of 2,147,483,647, so an int
		// multiply would overflow.
		return new CommitInfo(repository.getId(), revCommit,
				gitJiraUsersUtil.formatToIsoForCurrentUser(new Date(revCommit.getCommitTime() * 1000L)),
				getAuthorInfo(revCommit),
				getIssueSummary(revCommit),
				commentsCount,
				SmartCommitsUtil.getSmartCommitResultForView(repository, smartCommit));
	}
	
	private int getCommitsCount(int repoId, RevCommit from, String path) {
		SingleGitManager repository = (SingleGitManager) manager.getGitManager(repoId);
		// Null skip and count ask for the whole matching history, so the cost grows with the
		// length of that history.
		Collection<RevCommit> revCommits = repository.getLogEntriesByFilePath(from, path, null, null);
		return revCommits.size();
	}

	private String getIssueSummary(RevCommit revCommit) {
        // Only the first issue key found in the full commit message is used; any later keys are
        // ignored.
        List<String> issueKeys = JiraKeyUtils.getIssueKeysFromString(revCommit.getFullMessage());
		String issueKey = issueKeys.isEmpty() ? null : issueKeys.get(0);
		// The Jira user only decides whether the lookup happens at all; a commit whose author maps
		// to no Jira user gets a null summary.
		ApplicationUser jiraUser = gitJiraUsersUtil.findJiraUserByRevision(revCommit);
		if (jiraUser == null) {
			return null;
		}
        Issue issue = issueManager.getIssueObject(issueKey);
		if (issue == null) {
			return null;
		}
		return issue.getSummary();
	}

	/**
	 * Returns the exception instead of throwing it, so callers write "throw prepareException(...)"
	 * and the compiler sees that path end. For repoId=5 with a blank revision, the text is the
	 * localized message followed by ". REST-Parameters: {repoId=5; revision=}".
	 */
	private Exception prepareException(String messageKey, String restParametersString, String... messageArguments) {
		return new IllegalArgumentException(String.format("%s. REST-Parameters: {%s}",
				i18nManager.getText(messageKey, messageArguments),
				restParametersString));
	}

	/**
	 * The current user comes from the permission manager. Read access is enough for history paging
	 * and counting.
	 */
	private void checkReadPermissions(int repoId) throws UnauthorizedException {
		if (!gitPluginPermissionManager.hasReadAccessByRepository(repoId, gitPluginPermissionManager.getCurrentUser())) {
			throw new AccessDeniedException();
		}
	}

	/**
	 * Diff access is required for a single commit, a range and a file listing, because those show
	 * commit contents.
	 */
	private void checkDiffPermissions(int repoId) throws UnauthorizedException {
		if (!gitPluginPermissionManager.hasDiffAccessByRepository(repoId, gitPluginPermissionManager.getCurrentUser())) {
			throw new AccessDeniedException();
		}
	}

}
