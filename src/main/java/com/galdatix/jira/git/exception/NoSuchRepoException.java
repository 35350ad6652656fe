/*
 * Reports an unknown repository id, with an advice key.
 */
package com.galdatix.jira.git.exception;

public class NoSuchRepoException extends GitPluginException {

  private String repoId;

  public NoSuchRepoException(int repoId) {
    // The id is turned into a string at construction, so 42 is stored as "42" for getText.
    this.repoId = Integer.toString(repoId);
  }


  @Override
  public String getMessage() {
    return getText("git.error.invalid.repository.id", repoId);
  }

  @Override
  protected String getAdviceKey() {
    return "git.error.invalid.repository.id.advice.web";
  }

}
