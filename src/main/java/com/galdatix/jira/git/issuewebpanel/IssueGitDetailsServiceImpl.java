/*
 * Serves the issue page's Git details: branch info, merge requests and tags linked to an issue
 * key. Each public lookup first checks the current user's read access and throws
 * AccessDeniedException otherwise. The issue key is widened to every key the issue is known by,
 * and the indexed commits for those keys are grouped per repository. Branch and tag results are
 * kept in per-repository caches taken from the shared global cache, so repeated requests skip Git
 * walks until that cache is invalidated.
 */
package com.galdatix.jira.git.issuewebpanel;

import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.index.IndexException;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.I18nBean;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.galdatix.jira.git.GitPluginPermissionManager;
import com.galdatix.jira.git.GitTag;
import com.galdatix.jira.git.TagsTopology;
import com.galdatix.jira.git.compatibility.IssueManagerWrapper;
import com.galdatix.jira.git.exception.AccessDeniedException;
import com.galdatix.jira.git.exception.repository.RepoDoesNotHaveMasterException;
import com.galdatix.jira.git.gitmanager.MultipleGitRepositoryManager;
import com.galdatix.jira.git.gitmanager.SingleGitManager;
import com.galdatix.jira.git.globalsettings.GlobalSettingsManager;
import com.galdatix.jira.git.integration.model.MergeRequest;
import com.galdatix.jira.git.rest.issuewebpanel.BranchInfo;
import com.galdatix.jira.git.rest.issuewebpanel.IssueWebPanelInfo;
import com.galdatix.jira.git.rest.issuewebpanel.TagInfo;
import com.galdatix.jira.git.rest.issuewebpanel.TagsInfo;
import com.galdatix.jira.git.revisions.GitPluginIndexManager;
import com.galdatix.jira.git.revisions.PullRequestIndexManager;
import com.galdatix.jira.git.revisions.RevisionInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.mutable.MutableBoolean;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.revwalk.RevCommit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IssueGitDetailsServiceImpl implements IssueGitDetailsService {
	/**
	 * Static logger, used only for debug traces of merge request and tag lookups.
	 */
	private static Logger log = LoggerFactory.getLogger(IssueGitDetailsServiceImpl.class);

	private final GitPluginPermissionManager gitPluginPermissionManager;
	private final GlobalSettingsManager globalSettingsManager;
    private final MultipleGitRepositoryManager repositoryManager;
	private final GitPluginIndexManager indexManager;
	private final IssueManager issueManager;
	private final TimeZoneManager timeZoneManager;
	/**
	 * Shared store that hands out one RepoIssueGitDetailsCache per repository id; every branch and
	 * tag lookup below reads and fills it.
	 */
	private final IssueGitDetailsCache globalIssueGitDetailsCache;
	private final PullRequestIndexManager pullreqIndexManager;

    /**
     * Accepts a branch name when the issue key appears in it with either the string edge or a
     * non-alphanumeric character on each side. For key ABC-1, feature/ABC-1-fix and ABC-1 match,
     * while ABC-12 and xABC-1 do not, because the character next to the key is alphanumeric.
     */
    static class FilterSimilarNames implements Predicate<String> {
        private Pattern pattern;

        public FilterSimilarNames(String issueKey) {
            pattern = Pattern.compile("(.*[^a-zA-Z0-9])?" + issueKey + "([^a-zA-Z0-9].*)?");
        }

        @Override
        public boolean apply(@Nullable String branch) {
            return pattern.matcher(branch).matches();
        }

    }

    /**
     * The tagsCache argument is stored as the global cache and backs branch info as well as tags.
     */
    public IssueGitDetailsServiceImpl(GitPluginPermissionManager gitPluginPermissionManager, GlobalSettingsManager globalSettingsManager,
                                      MultipleGitRepositoryManager repositoryManager, GitPluginIndexManager indexManager, IssueManager issueManager, TimeZoneManager timeZoneManager,
                                      IssueGitDetailsCache tagsCache, PullRequestIndexManager pullreqIndexManager) {
        this.gitPluginPermissionManager = gitPluginPermissionManager;
        this.globalSettingsManager = globalSettingsManager;
        this.repositoryManager = repositoryManager;
        this.indexManager = indexManager;
        this.issueManager = issueManager;
        this.timeZoneManager = timeZoneManager;
	    this.globalIssueGitDetailsCache = tagsCache;
	    this.pullreqIndexManager = pullreqIndexManager;
    }

    @Override
    public void invalidateCaches() {
	    // Delegates invalidation to the shared cache; the lookups below refill it on demand.
	    globalIssueGitDetailsCache.invalidateAll();
    }

	@VisibleForTesting
	IssueGitDetailsCache getGlobalIssueGitDetailsCache() {
		return globalIssueGitDetailsCache;
	}

	/**
	 * Checks global read access, then returns branch details from the repository's cache,
	 * computing and storing them on a miss.
	 */
	@Override
	public BranchInfo getBranchInfo(int repoId, String branch) {
		if (!gitPluginPermissionManager.hasReadAccess(gitPluginPermissionManager.getCurrentUser())) {
			throw new AccessDeniedException();
		}
		RepoIssueGitDetailsCache cache = globalIssueGitDetailsCache.getCache(repoId);
		BranchInfo res = cache.getBranchInfo(branch);
		if (null == res) {
			// Cache miss: the branch is walked in Git, and the result, including a null for an
			// unknown branch, is stored under the branch name.
			res = _getBranchInfo(repoId, branch);
			cache.putBranchInfo(branch, res);
		}
		return res;
	}

	@VisibleForTesting
	BranchInfo _getBranchInfo(int repoId, String branch) {
        SingleGitManager repository = (SingleGitManager)repositoryManager.getGitManager(repoId);

        String mainBranch = repository.getNonEmptyMainBranch();
        RevCommit master = repository.getLogEntryByBranch(mainBranch);
        // Without a resolvable main branch tip no counts can be made, so this throws
        // RepoDoesNotHaveMasterException instead of returning null.
        if (master == null) {
            throw new RepoDoesNotHaveMasterException(repository.getDisplayName(), repoId, mainBranch);
        }
        RevCommit branchCommit = repository.getLogEntryByBranch(branch);
        // A branch that cannot be resolved yields null, which getBranchInfo passes on to its
        // caller.
        if (branchCommit == null) {
            return null;
        }
        int behind = Iterables.size(repository.getDiffCommits(branchCommit, master));
        int ahead = Iterables.size(repository.getDiffCommits(master, branchCommit));
        // The viewer flag needs both read access to this specific repository and the repository's
        // own viewer setting.
        boolean isGitViewerEnabled = gitPluginPermissionManager.hasReadAccessByRepository(repoId,
                gitPluginPermissionManager.getCurrentUser()) && repository.isGitViewerEnabled();
        // External API support is stored as a flag that is true whenever
        // isExternalRepoApiSupported returns non-null.
        return new BranchInfo(branch, repoId, repository.getDisplayName(), isGitViewerEnabled,
                repository.isExternalRepoApiSupported() != null, branchCommit.getName(),
                repository.getLinkRenderer().getBranchLinkHtml(branch), ahead, behind);
    }

	@Override
	public void duplicateBranchInfo(int repoId, String baseBranch, String newBranch) {
		// Going through getBranchInfo applies its read-access check and may compute and cache the
		// base branch first.
		BranchInfo baseBranchInfo = getBranchInfo(repoId, baseBranch);
		// Nothing is cached when the base branch is unknown.
		if (baseBranchInfo == null) return;

        SingleGitManager repository = (SingleGitManager)repositoryManager.getGitManager(repoId);
        String newBranchExternalLink = repository.getLinkRenderer().getBranchLinkHtml(newBranch);

		BranchInfo res = new BranchInfo(baseBranchInfo);
		res.setName(newBranch);
		res.setExternalUrl(newBranchExternalLink);

		RepoIssueGitDetailsCache cache = globalIssueGitDetailsCache.getCache(repoId);
		cache.putBranchInfo(newBranch, res);

        // Registers the new name among the repository's indexed branches with a null value,
        // keeping any existing entry. This lets fillByBranchesWithSimilarNames find it by name
        // before the next indexing run.
        repository.getCachedInfo().getInfo().getIndexedBranches().putIfAbsent(newBranch, null);
    }

	@Override
	public IssueWebPanelInfo getBranches(String issueKey) throws IndexException, IOException {
		ApplicationUser currentUser = gitPluginPermissionManager.getCurrentUser();
		if (!gitPluginPermissionManager.hasReadAccess(issueKey, currentUser)) {
			throw new AccessDeniedException();
		}
		Set<String> jiraIssueKeys = getAllIssueKeys(issueKey);
		List<RevisionInfo> commits = indexManager.getLogEntriesByIssues(jiraIssueKeys, false);
		// A null from the index is treated as no commits, so the count reported below is zero.
		if (commits == null) {
			commits = Collections.<RevisionInfo>emptyList();
		}
		Map<Integer, Collection<String>> repoBranches = extractRepoBranches(commits);
		// Runs after extractRepoBranches and adds into the same map and sets, so a branch found
		// both ways appears once.
		fillByBranchesWithSimilarNames(repoBranches, issueKey);

		List<BranchInfo> branchesInfo = new ArrayList<>();
		for (int repoId : repoBranches.keySet()) {
			SingleGitManager repository = (SingleGitManager)repositoryManager.getGitManager(repoId);
            String mainBranch = repository.getNonEmptyMainBranch();
            RepoIssueGitDetailsCache cache = globalIssueGitDetailsCache.getCache(repoId);
			// Computed once per repository rather than once per branch.
			boolean isGitViewerEnabled = gitPluginPermissionManager.hasReadAccessByRepository(repoId, currentUser) && repository.isGitViewerEnabled();
			for (String branch : repoBranches.get(repoId)) {
			    // The main branch is never listed, even when it holds issue commits.
			    if (branch.equals(mainBranch)) continue;
				// Cached info, which carries the commit id and counts, is used when present.
				// Otherwise an entry without a commit id is built from repository data alone, with
				// no Git walk and nothing cached.
				BranchInfo tmpBranchInfo = cache.getBranchInfo(branch);
                if (tmpBranchInfo != null) {
                    branchesInfo.add(tmpBranchInfo);
                } else {
                    branchesInfo.add(new BranchInfo(branch, repoId,
                            repository.getDisplayName(),
                            isGitViewerEnabled,
                            repository.isExternalRepoApiSupported() != null,
                            null,
                            repository.getLinkRenderer().getBranchLinkHtml(branch)));
                }
			}
		}
        // The commit count covers all matching commits across repositories, including those on the
        // skipped main branch.
        return new IssueWebPanelInfo(Integer.valueOf(commits.size()), branchesInfo, globalSettingsManager.getEnabledBranchCreation(), globalSettingsManager.getEnabledPullReqCreation());
	}

	@Override
    public List<MergeRequest> getMergeRequests(String issueKey) throws IndexException, IOException {
        log.debug("Getting mergeRequests for issue {}", issueKey);

        if (!gitPluginPermissionManager.hasReadAccess(issueKey, gitPluginPermissionManager.getCurrentUser())) {
            throw new AccessDeniedException();
        }

        Set<String> jiraIssueKeys = getAllIssueKeys(issueKey);

        Collection<SingleGitManager> userRepos = gitPluginPermissionManager.getAccessedRepositoriesForUser(gitPluginPermissionManager.getCurrentUser());
        Collection<SingleGitManager> userEnabledRepos = Collections2.filter(userRepos, SingleGitManager.ACTIVE_AND_ENABLED_FILTER);

        return pullreqIndexManager.getMergeRequestsForIssue(jiraIssueKeys, userEnabledRepos);
    }


    @Override
    public TagsInfo getTags(String issueKey, Integer tagsPerRepository) throws IndexException, IOException {
        log.debug("Getting tags for issue {}", issueKey);

        if (!gitPluginPermissionManager.hasReadAccess(issueKey, gitPluginPermissionManager.getCurrentUser())) {
            throw new AccessDeniedException();
        }

		// With tags turned off globally, the reply is an empty list with both the feature flag and
		// hasMore set to false.
		if (!globalSettingsManager.getShowTags()) {
			return new TagsInfo(Collections.EMPTY_LIST, Boolean.FALSE, Boolean.FALSE);
		}

        Set<String> jiraIssueKeys = getAllIssueKeys(issueKey);

        List<RevisionInfo> commits = indexManager.getLogEntriesByIssues(jiraIssueKeys, false);
        if (commits == null) {
            commits = Collections.emptyList();
        }
        Map<Integer, Collection<RevisionInfo>> repoCommitsMap = arrangeCommitsByRepo(commits);
        // One flag is shared by every repository, so the result reports more tags if any
        // repository reported them.
        MutableBoolean hasMore = new MutableBoolean(false);
        List<TagInfo> tagsInfo = new ArrayList<>();
        for (Integer repoId : repoCommitsMap.keySet()) {
            // tagsPerRepository is applied per repository, so the total can reach that limit times
            // the number of repositories.
            TagsInfo repoRes = _getTags(repoId, jiraIssueKeys, tagsPerRepository, hasMore, repoCommitsMap.get(repoId));
            tagsInfo.addAll(repoRes.getTags());
        }
        TagsInfo result = new TagsInfo();
        result.setTags(tagsInfo);
        result.setIsTagsFeatureEnabled(Boolean.TRUE);
        result.setHasMore(hasMore.booleanValue());

        return result;
    }

	@VisibleForTesting
	TagsInfo _getTags(Integer repoId, Set<String> jiraIssueKeys, int tagsNumber, MutableBoolean hasMore, Collection<RevisionInfo> commits) throws IndexException, IOException {
		RepoIssueGitDetailsCache cache = globalIssueGitDetailsCache.getCache(repoId);
		TagsInfo res = cache.getTags(jiraIssueKeys, tagsNumber);
		if (null != res) {
			hasMore.setValue(hasMore.booleanValue() || res.isHasMore());
		} else {
			res = _getTagsPerRepo(cache, repoId, tagsNumber, hasMore, commits);
			cache.putTags(jiraIssueKeys, tagsNumber, res);
		}
		return res;
	}

	@VisibleForTesting
	@SuppressWarnings("squid:S2095")
    public TagsInfo _getTagsPerRepo(RepoIssueGitDetailsCache cache, int repoId, int tagsNumber, MutableBoolean hasMore, Collection<RevisionInfo> repoCommits) {
		SingleGitManager repository = (SingleGitManager) repositoryManager.getGitManager(repoId);

		// Double-checked build of the tags topology. Only one thread builds it while it is absent,
		// and the second read inside the lock picks up a topology built in the meantime. The lock
		// is the global cache object, so topology builds for different repositories also run one
		// at a time.
		TagsTopology topology = cache.getTagsTopology();
		if (topology == null) {
			synchronized (globalIssueGitDetailsCache) {
				topology = cache.getTagsTopology();
				if (topology == null) {
					topology = repository.buildTagsTopology();
					cache.putTagsTopology(topology);
				}
			}
		}

		// The repository lookup receives the topology, this repository's commits, the tag limit
		// and the shared hasMore flag.
		Map<String, GitTag> tags = repository.getTagsOfCommits(topology, repoCommits, tagsNumber, hasMore);

		List<TagInfo> tagsInfoPerRepo = new ArrayList<>();

		for(Map.Entry<String, GitTag> tag : tags.entrySet()) {
			GitTag gitTag = tag.getValue();
			PersonIdent ident = gitTag.getCreatorIdent();
			TagInfo tagInfo = new TagInfo( tag.getKey(), gitTag.getCommitId(), repoId, repository.getDisplayName(), repository.isGitViewerEnabled(),
											gitTag.getMessage(), ident.getName(), ident.getEmailAddress());
			// The tag date is formatted using the time zone manager and the current user's locale.
			tagInfo.setCreationDateFormatted(TagInfo.getCreationDateFormatted(gitTag.getCommitDate(), timeZoneManager,
					I18nBean.getLocaleFromUser(gitPluginPermissionManager.getCurrentUser())));

			tagsInfoPerRepo.add(tagInfo);
		}
        TagsInfo res = new TagsInfo();
        res.setTags(tagsInfoPerRepo);
        res.setIsTagsFeatureEnabled(Boolean.TRUE);
        // The per-repository result carries the shared flag's value as it stands after this
        // repository.
        res.setHasMore(hasMore.booleanValue() || res.isHasMore());
        return res;
    }

    /**
     * Returns every key IssueManagerWrapper reports for the issue. A key that resolves to no issue
     * falls back to itself alone, so the index is still searched for that literal text.
     */
    private Set<String> getAllIssueKeys(String issueKey) {
        MutableIssue issue = issueManager.getIssueByCurrentKey(issueKey);
        if (issue == null) {
            return Collections.singleton(issueKey); // for case of reference to incorrect key
        }
        return IssueManagerWrapper.getAllIssueKeys(issueManager, issue);
    }

    /**
     * Groups commits by repository id. Each group is a HashSet, so commits equal under
     * RevisionInfo's equals collapse into one, and the order is not kept.
     */
    private Map<Integer, Collection<RevisionInfo>> arrangeCommitsByRepo(List<RevisionInfo> commits) {
        Map<Integer, Collection<RevisionInfo>> result = new HashMap<>();
        for (RevisionInfo commit : commits) {
            Collection<RevisionInfo> repoCommits = result.get(commit.getRepositoryId());
            if (repoCommits == null) {
                repoCommits = new HashSet<>();
                result.put(commit.getRepositoryId(), repoCommits);
            }
            repoCommits.add(commit);
        }
        return result;
    }

    /**
     * Unions the branch names of all commits per repository. A repository gets an entry only if at
     * least one commit came from it.
     */
    private Map<Integer, Collection<String>> extractRepoBranches(List<RevisionInfo> commits) {
        Map<Integer, Collection<String>> result = new HashMap<>();
        for (RevisionInfo commit : commits) {
            Collection<String> branches = result.get(commit.getRepositoryId());
            if (branches == null) {
	            branches = new HashSet<>();
                result.put(commit.getRepositoryId(), branches);
            }
            branches.addAll(commit.getBranches());
        }
        return result;
    }

    /**
     * Adds indexed branch names matched by FilterSimilarNames for each repository of the issue's
     * project that the user can see and that passes ACTIVE_AND_ENABLED_FILTER. A repository entry
     * is created when the commits gave none, and the HashSets keep names unique.
     */
    private void fillByBranchesWithSimilarNames(Map<Integer, Collection<String>> resRepoBranches, @Nonnull String issueKey) {
        ApplicationUser currentUser = gitPluginPermissionManager.getCurrentUser();

        Collection<SingleGitManager> repositoriesForProject = gitPluginPermissionManager.getRepositoriesForProject(issueKey, currentUser);
        repositoriesForProject = Collections2.filter(repositoriesForProject, SingleGitManager.ACTIVE_AND_ENABLED_FILTER);

        Predicate<String> isSimilarNameFilter = new FilterSimilarNames(issueKey);

        for (SingleGitManager repo : repositoriesForProject) {
            Collection<String> allIndexedBranches = repo.getCachedInfo().getInfo().getIndexedBranches().keySet();
            allIndexedBranches = Collections2.filter(allIndexedBranches, isSimilarNameFilter);
            for (String branchName : allIndexedBranches) {
                Collection<String> branches = resRepoBranches.get(repo.getId());
                if (branches == null) {
                    branches = new HashSet<>();
                    resRepoBranches.put(repo.getId(), branches);
                }
                branches.add(branchName);
            }
        }
    }

}
