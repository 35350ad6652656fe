/*
 * Builds the Git summary tab action for an issue by choosing one repository and a pair of branches
 * to show. createSummaryAction first narrows the repositories referenced by the issue's log
 * entries to active, enabled ones, then to those passing the Git-viewer filter, and hands their
 * ids to an inner resolver. The resolver tries a fixed chain of sources, each skipped once a
 * repository id is set, and then fills in base and compare branches. The outcome, together with
 * all injected services, is passed to a new GitSummaryAction.
 */
package com.galdatix.jira.git.issuetabpanels.summary;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.issuetabpanel.IssueTabPanelModuleDescriptor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.galdatix.jira.git.BuildProperties;
import com.galdatix.jira.git.GitPluginPermissionManager;
import com.galdatix.jira.git.comments.PullRequestData;
import com.galdatix.jira.git.comments.ReviewManager;
import com.galdatix.jira.git.gitmanager.MultipleGitRepositoryManager;
import com.galdatix.jira.git.gitmanager.SingleGitManager;
import com.galdatix.jira.git.gitviewer.management.FavouritesRepoManager;
import com.galdatix.jira.git.gitviewer.management.UserPatsManager;
import com.galdatix.jira.git.gitviewer.menu.UserRepoHistoryManager;
import com.galdatix.jira.git.notifications.RepositoryWatchManager;
import com.galdatix.jira.git.rest.Repository;
import com.galdatix.jira.git.revisions.RevisionInfo;
import com.galdatix.jira.git.users.GitJiraUsersUtil;
import com.galdatix.jira.git.users.frontendsettings.UserFrontendSettingsManager;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class GitSummaryTabServiceImpl implements GitSummaryTabService {

  private static final Logger log = Logger.getLogger(GitSummaryTabServiceImpl.class.getName());

  protected final MultipleGitRepositoryManager multipleGitRepositoryManager;
  private final GitPluginPermissionManager gitPluginPermissionManager;
  private final GitJiraUsersUtil gitJiraUsersUtil;
  private final BuildProperties buildProperties;

  private final UserRepoHistoryManager userRepoHistoryManager;

  private final FavouritesRepoManager favouritesRepoManager;
  private final UserPatsManager userPatsManager;
  private final RepositoryWatchManager repositoryWatchManager;
  private final I18nHelper i18nHelper;
  private final IssueService issueService;
  private final ReviewManager reviewManager;
  private final UserFrontendSettingsManager userFrontendSettingsManager;
  private final ApplicationProperties applicationProperties;
  private final TemplateRenderer templateRenderer;
  private final SoyTemplateRenderer soyRenderer;
  private final DateTimeFormatter dateTimeFormatter;

  /**
   * Dependencies are only stored here; most are passed on unchanged to each GitSummaryAction built
   * by createSummaryAction.
   */
  public GitSummaryTabServiceImpl(MultipleGitRepositoryManager multipleGitRepositoryManager,
                                  GitPluginPermissionManager gitPluginPermissionManager,
                                  GitJiraUsersUtil gitJiraUsersUtil, BuildProperties buildProperties,
                                  UserRepoHistoryManager userRepoHistoryManager,
                                  FavouritesRepoManager favouritesRepoManager,
                                  UserPatsManager userPatsManager,
                                  RepositoryWatchManager repositoryWatchManager, I18nHelper i18nHelper,
                                  IssueService issueService, ReviewManager reviewManager, UserFrontendSettingsManager userFrontendSettingsManager,
                                  ApplicationProperties applicationProperties, TemplateRenderer templateRenderer,
                                  SoyTemplateRenderer soyRenderer, DateTimeFormatter dateTimeFormatter) {
    this.multipleGitRepositoryManager = multipleGitRepositoryManager;
    this.gitPluginPermissionManager = gitPluginPermissionManager;
    this.gitJiraUsersUtil = gitJiraUsersUtil;
    this.buildProperties = buildProperties;
    this.userRepoHistoryManager = userRepoHistoryManager;
    this.favouritesRepoManager = favouritesRepoManager;
    this.userPatsManager = userPatsManager;
    this.repositoryWatchManager = repositoryWatchManager;
    this.i18nHelper = i18nHelper;
    this.issueService = issueService;
    this.reviewManager = reviewManager;
    this.userFrontendSettingsManager = userFrontendSettingsManager;
    this.applicationProperties = applicationProperties;
    this.templateRenderer = templateRenderer;
    this.soyRenderer = soyRenderer;
    this.dateTimeFormatter = dateTimeFormatter;
  }

  /**
   * Holds the repository and branch choice for one issue and user. Its or-methods must be chained
   * in order: each returns at once when repoId is already set, so the earliest source that finds
   * an allowed repository wins and later ones never run.
   */
  private class RepositoryIdResolver {

    private final Issue issue;
    private final ApplicationUser user;
    /**
     * Every source checks candidate ids against this set; an empty set leaves repoId null through
     * the whole chain.
     */
    private final HashSet<Integer> allowedRepositoriesIds;

    private Integer repoId;
    private String compareBranch;
    private String baseBranch;
    /**
     * True when the compare branch came from an open pull request or from a MatchBranchSearcher
     * that reported a match; read through hasMatch.
     */
    private boolean guessedBranch;

    RepositoryIdResolver(Issue issue, ApplicationUser currentUser, HashSet<Integer> allowedRepositoriesIds) {
      this.issue = issue;
      this.user = currentUser;
      this.allowedRepositoriesIds = allowedRepositoriesIds;
    }

    public Integer getRepoId() {
      return repoId;
    }

    public String getCompareBranch() {
      return compareBranch;
    }

    public String getBaseBranch() {
      return baseBranch;
    }

    /**
     * First source: an open pull request for the issue, used only if its repository is allowed.
     * Its to-ref becomes the compare branch and its from-ref the base branch, which
     * resolveBaseAndCompareBranch keeps when they are non-null.
     */
    RepositoryIdResolver getFromPullRequest() {
      if (repoId != null) {
        return this;
      }

      try {
        PullRequestData pullRequest = reviewManager.getOpenRequestForIssue(issue.getId());
        if (pullRequest != null &&
            allowedRepositoriesIds.contains(pullRequest.getRepoId())) {
          repoId = pullRequest.getRepoId();
          compareBranch = pullRequest.getToRef();
          guessedBranch = true;

          baseBranch = pullRequest.getFromRef();
        }
      } catch (Exception e) {
        // Any failure while reading review data is logged and swallowed, leaving repoId null so
        // the next source in the chain is tried.
        log.error("Unable to get repository via code review data from issue: " + issue.getKey() + ", user: " + user.getUsername(), e);
      }

      return this;
    }

    /**
     * Second source: searches the branch names attached to the log entries of allowed repositories
     * for the issue key. With no match the searcher leaves repoId and the branch null, so the
     * chain continues.
     */
    RepositoryIdResolver orGetFromLogEntries(List<RevisionInfo> logEntries) {
      if (repoId != null) {
        return this;
      }

      MatchBranchSearcher searcher = new MatchBranchSearcher(issue.getKey()).setIncludedRepos(allowedRepositoriesIds).loop(logEntries);

      repoId = searcher.getRepoId();
      compareBranch = searcher.getBranchName();
      guessedBranch = searcher.hasMatch();

      return this;
    }

    /**
     * Third source: the user's current repository from the history manager, kept only when it is
     * allowed.
     */
    RepositoryIdResolver orGetCurrentRepo() {
      if (repoId != null) {
        return this;
      }

      SingleGitManager gitManager = userRepoHistoryManager.getCurrentRepo(user);
      if (gitManager != null && allowedRepositoriesIds.contains(gitManager.getId())) {
        repoId = gitManager.getId();
      }
      return this;
    }

    RepositoryIdResolver orGetFromFavouriteRepos() {
      if (repoId != null) {
        return this;
      }

      // Sets.intersection returns a live view, never null; with favourites {3, 7} and allowed {7,
      // 9} it holds only 7. When several ids remain, HashSet iteration order decides which is
      // taken.
      Collection<Integer> repositoriesIds = Sets.intersection(new HashSet<Integer>(favouritesRepoManager.getFavouriteRepositoriesIds(user)), allowedRepositoriesIds);
      if (repositoriesIds != null && repositoriesIds.size() > 0) {
        repoId = repositoriesIds.iterator().next();
      }
      return this;
    }

    /**
     * Last source: an arbitrary allowed id in HashSet order; with no allowed ids repoId stays null
     * and only a debug line is written.
     */
    RepositoryIdResolver orGetAnyAllowed() {
      if (repoId != null) {
        return this;
      }

      if (allowedRepositoriesIds.size() > 0) {
        repoId = allowedRepositoriesIds.iterator().next();
      } else {
        log.debug("Found none repoId available to the client:" + user.getUsername());
      }
      return this;
    }

    /**
     * Runs after the chain. With no repository it leaves everything null. Otherwise a base branch
     * from the pull request is kept, else the repository's main branch is used; a missing compare
     * branch is searched among all branches of that repository, which falls back to the main
     * branch when nothing matches.
     */
    private void resolveBaseAndCompareBranch() {
      if (repoId == null) {
        return;
      }

      SingleGitManager gitManager = (SingleGitManager) multipleGitRepositoryManager.getGitManager(repoId);
      baseBranch = baseBranch != null ? baseBranch : gitManager.getNonEmptyMainBranch();


      if (compareBranch == null) {
        MatchBranchSearcher searcher = new MatchBranchSearcher(issue.getKey()).loop(gitManager);
        compareBranch = searcher.getBranchName();
        guessedBranch = searcher.hasMatch();
      }
    }

    private boolean hasMatch() {
      return guessedBranch;
    }
  }


  /**
   * Order matters: the allowed id set must be built before the resolver chain runs, and
   * resolveBaseAndCompareBranch must follow the chain because it needs the final repoId.
   */
  @Override
  public GitSummaryAction createSummaryAction(Issue issue, ApplicationUser currentUser, List<RevisionInfo> logEntries, IssueTabPanelModuleDescriptor descriptor) {

    final List<SingleGitManager> repositories = getRollUpAccessedRepositoriesForUser(logEntries);
    // Lists.transform gives a lazy view, so each Repository is built from the manager list
    // whenever the view is read.
    final List<Repository> repositoriesInfo = Lists.transform(repositories, Repository.TRANSFORM_BY_CONSTRUCTOR);
    // Only repositories passing the Git-viewer filter may be chosen, while repositoriesInfo still
    // lists every active, enabled one.
    final Collection<SingleGitManager> repositoriesVisibleInGitViewer = new HashSet<SingleGitManager>(Collections2.filter(repositories, SingleGitManager.IS_GIT_VIEWER_ENABLED));
    final HashSet<Integer> allowedRepositoriesIds = new HashSet<Integer>(Collections2.transform(repositoriesVisibleInGitViewer, SingleGitManager.GET_REPO_IDS));

    final RepositoryIdResolver repositoryIdResolver = new RepositoryIdResolver(issue, currentUser, allowedRepositoriesIds)
        .getFromPullRequest()
        .orGetFromLogEntries(logEntries)
        .orGetCurrentRepo()
        .orGetFromFavouriteRepos()
        .orGetAnyAllowed();

    repositoryIdResolver.resolveBaseAndCompareBranch();

    final Integer repoId = repositoryIdResolver.getRepoId();
    final String baseBranch = repositoryIdResolver.getBaseBranch();
    final String compareBranch = repositoryIdResolver.getCompareBranch();
    final boolean hasCompareBranchMatch = repositoryIdResolver.hasMatch();

    return new GitSummaryAction(descriptor, issue, currentUser, buildProperties, multipleGitRepositoryManager,
        gitPluginPermissionManager, userRepoHistoryManager, gitJiraUsersUtil,
        favouritesRepoManager, userPatsManager, repositoryWatchManager,
        i18nHelper, issueService, reviewManager,
        userFrontendSettingsManager, applicationProperties, templateRenderer,
        soyRenderer, dateTimeFormatter, repoId,
        compareBranch, baseBranch, repositoriesInfo, hasCompareBranchMatch);
  }

  /**
   * Collects the distinct ids read from the log entries by RevisionInfo.GET_ID, looks each up as a
   * repository, keeps those that exist, are active and are not disabled, and returns them in
   * HashSet iteration order; empty log entries give an empty list.
   */
  private List<SingleGitManager> getRollUpAccessedRepositoriesForUser(List<RevisionInfo> logEntries) {
    final Set<Integer> repositoriesIdsHavingCommits =
        new HashSet<Integer>(Collections2.transform(logEntries, RevisionInfo.GET_ID));
    final List<SingleGitManager> repositoriesInfo = new LinkedList<SingleGitManager>();
    for (Integer repoId : repositoriesIdsHavingCommits) {
      SingleGitManager repository = (SingleGitManager) multipleGitRepositoryManager.getGitManager(repoId);
      if (repository == null || (!repository.isActive() || repository.isDisabled())) {
        continue;
      }
      repositoriesInfo.add(repository);
    }
    return repositoriesInfo;
  }
}
