/*
 * Reports a non-sequential autoincrement during migration from an id and a repository id, and
 * exposes the repository id to callers that catch it.
 */
package com.galdatix.jira.git.exception;

public class MigrationNonSequentialAutoincrementException extends GitPluginException {

  private int id;
  private int repoId;

  public MigrationNonSequentialAutoincrementException(int id, int repoId) {
    this.id = id;
    this.repoId = repoId;
  }

  @Override
  public String getMessage() {
    // Both ints are turned into strings in order, so ids 12 and 4 pass "12" then "4".
    return getText("git.error.repository.autoincrement.is.not.sequential", String.valueOf(id), String.valueOf(repoId));
  }

  @Override
  protected String getAdviceKey() {
    return "git.error.repository.autoincrement.is.not.advice";
  }

  public int getRepoId() {
    return repoId;
  }
}
