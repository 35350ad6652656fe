/*
 * Sets one smart-commits flag on git managers through visitor dispatch: an aggregated manager
 * takes the flag itself and then passes it to every repository it returns, and a sub manager is
 * treated as a single one.
 */
package com.galdatix.jira.git.gitmanager.visitors;

import com.galdatix.jira.git.exception.GitPluginException;
import com.galdatix.jira.git.gitmanager.AggregatedGitManager;
import com.galdatix.jira.git.gitmanager.SingleGitManager;
import com.galdatix.jira.git.gitmanager.SubGitManager;

public class UpdateSmartCommitsVisitor implements Visitor {

  private final boolean isSmartCommitsEnabled;

  public UpdateSmartCommitsVisitor(boolean isSmartCommitsEnabled) {
    this.isSmartCommitsEnabled = isSmartCommitsEnabled;
  }

  public void visit(SingleGitManager gitManager) throws GitPluginException {
    gitManager.setSmartCommitsEnabled(isSmartCommitsEnabled);
  }

  public void visit(AggregatedGitManager gitManager) throws GitPluginException {
    gitManager.setSmartCommitsEnabled(isSmartCommitsEnabled);
    for(SingleGitManager singleGitManager : gitManager.getRepositories()) {
      visit(singleGitManager);
    }
  }

  public void visit(SubGitManager gitManager) throws GitPluginException {
    // The cast selects the single-manager overload; without it this call would resolve back to
    // this same method and recurse forever.
    visit((SingleGitManager) gitManager);
  }
}
