/*
 * Turns a smart-commit registration into the status name shown in views. A missing registration or
 * result counts as NOT_PROCESSED.
 */
package com.galdatix.jira.git.smartcommits;

import com.galdatix.jira.git.ao.model.SCRegistration;
import com.galdatix.jira.git.gitmanager.SingleGitManager;

public class SmartCommitsUtil {
  
  public static String getSmartCommitResultForView(SingleGitManager repository, SCRegistration smartCommit) {
    SCRegistration.Result smartCommitResult = smartCommit != null && smartCommit.getResult() != null ? smartCommit.getResult() : SCRegistration.Result.NOT_PROCESSED;
    // With smart commits off, NOT_DETECTED is reported as IGNORED.
    if (!repository.isSmartCommitsEnabled() && smartCommitResult == SCRegistration.Result.NOT_DETECTED) {
      smartCommitResult = SCRegistration.Result.IGNORED;
    }
    return smartCommitResult.name();
  }

}
