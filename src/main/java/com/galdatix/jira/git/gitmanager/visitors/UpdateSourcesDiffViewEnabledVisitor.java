/*
 * Applies one sources-diff-view flag, fixed at construction, to git managers through the visitor
 * overloads. Single and sub managers get it directly, while an aggregated manager is set first and
 * then each of its repositories is visited the same way.
 */
package com.galdatix.jira.git.gitmanager.visitors;

import com.galdatix.jira.git.exception.GitPluginException;
import com.galdatix.jira.git.gitmanager.AggregatedGitManager;
import com.galdatix.jira.git.gitmanager.SingleGitManager;
import com.galdatix.jira.git.gitmanager.SubGitManager;

public class UpdateSourcesDiffViewEnabledVisitor implements Visitor {

  private final boolean isSourcesDiffViewEnabled;

  public UpdateSourcesDiffViewEnabledVisitor(boolean isSourcesDiffViewEnabled) {
    this.isSourcesDiffViewEnabled = isSourcesDiffViewEnabled;
  }

  public void visit(SingleGitManager gitManager) throws GitPluginException {
    gitManager.setSourcesDiffViewEnabled(isSourcesDiffViewEnabled);
  }

  public void visit(SubGitManager gitManager) throws GitPluginException {
    // Casting routes the call to the single-manager overload instead of calling this method again
    // endlessly.
    visit((SingleGitManager) gitManager);
  }

  public void visit(AggregatedGitManager aggregatedGitManager) throws GitPluginException {
    aggregatedGitManager.setSourcesDiffViewEnabled(isSourcesDiffViewEnabled);
    for(SingleGitManager singleGitManager : aggregatedGitManager.getRepositories()) {
      visit(singleGitManager);
    }
  }
}
