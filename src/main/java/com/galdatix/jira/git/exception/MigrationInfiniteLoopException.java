/*
 * Reports a migration loop, with two integers filling the message key.
 */
package com.galdatix.jira.git.exception;

public class MigrationInfiniteLoopException extends GitPluginException {

  private int autoincermentId;
  private int repoId;

  public MigrationInfiniteLoopException(int autoincermentId, int repoId) {
    this.autoincermentId = autoincermentId;
    this.repoId = repoId;
  }

  @Override
  public String getMessage() {
    // The ints become strings in constructor order, so (5, 7) passes "5" then "7" to getText. This
    // message key is the same one MigrationNonSequentialAutoincrementException uses.
    return getText("git.error.repository.autoincrement.is.not.sequential", String.valueOf(autoincermentId), String.valueOf(repoId));
  }

  @Override
  protected String getAdviceKey() {
    return "git.error.repository.autoincrement.is.not.sequential.advice";
  }
}
