/*
 * Guesses which branch belongs to an issue by scanning branch names, either those carried by log
 * entries or those listed for one repository. An exact match with the issue key ends a scan at
 * once; otherwise handle remembers the first case-insensitive equal name and the first name
 * containing the key as a whole word, and end picks the former over the latter. Results are read
 * through getRepoId, getBranchName and hasMatch after a loop call.
 */
package com.galdatix.jira.git.issuetabpanels.summary;

import com.google.common.collect.HashMultimap;
import com.galdatix.jira.git.gitmanager.SingleGitManager;
import com.galdatix.jira.git.revisions.RevisionInfo;
import com.galdatix.jira.git.utils.BranchHelper;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class MatchBranchSearcher {
  private String issueKey;
  private Pattern issueKeyPattern;

  private Integer equalWithIgnoredRegisterRepoId = null;
  private String equalWithIgnoredRegisterBranchName = null;
  private Integer havingSubstringRepoId = null;
  private String havingSubstringBranchName = null;

  private HashSet<Integer> allowedRepositoriesIds;
  private Integer repoId;
  private String branchName;
  private boolean guessedBranch = false;

  public static MatchBranchSearcher create(String issueKey) {
    return new MatchBranchSearcher(issueKey);
  }

  MatchBranchSearcher(String issueKey) {
    this.issueKey = issueKey;
    // Word boundaries make key ABC-12 match feature/abc-12-fix but not ABC-123, since 2 and 3 are
    // both word characters.
    this.issueKeyPattern = Pattern.compile(String.format("\\b%s\\b", issueKey), Pattern.CASE_INSENSITIVE);
  }

  public Integer getRepoId() {
    return repoId;
  }

  public String getBranchName() {
    return branchName;
  }

  public boolean hasMatch() {
    return guessedBranch;
  }

  public MatchBranchSearcher setIncludedRepos(HashSet<Integer> allowedRepositoriesIds) {
    this.allowedRepositoriesIds = allowedRepositoriesIds;
    return this;
  }

  /**
   * setIncludedRepos must be called first, since every repository id is tested against that set.
   * Branches are merged per repository in a HashMultimap, which drops duplicates; when no branch
   * matches at all, repoId and branchName stay null.
   */
  public MatchBranchSearcher loop(List<RevisionInfo> logEntries) {
    start();

    HashMultimap<Integer, String> repositoryBranches = HashMultimap.create();
    for(RevisionInfo logEntry : logEntries) {
      repositoryBranches.putAll(logEntry.getRepositoryId(), logEntry.getBranches());
    }

    for (Integer theRepoId : repositoryBranches.keySet()) {
      if (!allowedRepositoriesIds.contains(theRepoId)) {
        continue;
      }

      Set<String> branches = repositoryBranches.get(theRepoId);
      for (String theBranchName : branches) {
        if(handle(theRepoId, theBranchName)) {
          return this;
        }
      }
    }

    end();

    return this;
  }

  /**
   * An empty branch list counts as a match on the main branch. When branches exist but none match,
   * the main branch is still returned, with hasMatch left false on a fresh searcher.
   */
  public MatchBranchSearcher loop(SingleGitManager gitManager) {
    start();
    Integer repoId = gitManager.getId();

    Collection<String> branches = BranchHelper.listBranches(gitManager);
    if (branches.isEmpty()) {
      this.repoId = repoId;
      this.branchName = gitManager.getNonEmptyMainBranch();
      this.guessedBranch = true;
      return this;
    }

    for (String theBranchName : branches) {
      if (handle(repoId, theBranchName)) {
        return this;
      }
    }

    end();

    if (branchName == null) {
      this.branchName = gitManager.getNonEmptyMainBranch();
    }

    return this;
  }

  private boolean handle(Integer theRepoId, String theBranchName) {
    if (issueKey.equals(theBranchName)) {
      this.repoId = theRepoId;
      this.branchName = theBranchName;
      this.guessedBranch = true;
      return true;
    }

    // The fallback fields are filled at most once and are not reset by start, so each shown caller
    // uses a fresh searcher. For key ABC-12, branches feature/ABC-12 then abc-12 end with abc-12,
    // because end prefers the case-insensitive candidate.
    if (equalWithIgnoredRegisterRepoId == null && issueKey.equalsIgnoreCase(theBranchName)) {
      equalWithIgnoredRegisterRepoId = theRepoId;
      equalWithIgnoredRegisterBranchName = theBranchName;
    }

    if (equalWithIgnoredRegisterRepoId == null && havingSubstringRepoId == null && testRegexp(theBranchName, issueKeyPattern)) {
      havingSubstringRepoId = theRepoId;
      havingSubstringBranchName = theBranchName;
    }

    return false;
  }

  private boolean testRegexp(String branch, Pattern issueKeyPattern) {
    Matcher matcher = issueKeyPattern.matcher(branch);
    return matcher.find();
  }

  private void start() {
    this.repoId = null;
    this.branchName = null;
  }

  private void end() {
    if (equalWithIgnoredRegisterBranchName != null) {
      this.repoId = equalWithIgnoredRegisterRepoId;
      this.branchName = equalWithIgnoredRegisterBranchName;
      this.guessedBranch = true;
      return;
    }

    if (havingSubstringBranchName != null) {
      this.repoId = havingSubstringRepoId;
      this.branchName = havingSubstringBranchName;
      this.guessedBranch = true;
    }
  }
}
