/*
 * Reports a branch that cannot be found. The message is a fixed title, and the advice text names
 * the missing branch.
 */
package com.galdatix.jira.git.exception.external;

import com.galdatix.jira.git.exception.GitPluginException;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringEscapeUtils;

public class BranchNotExistException extends GitPluginException {
  private final String branchName;

  public BranchNotExistException(Throwable ex, String branchName) {
    super(ex);
    this.branchName = branchName;
  }

  public BranchNotExistException(String branchName) {
    this.branchName = branchName;
  }

  @Override
  public String getMessage() {
    return getText("git.errors.external-service.title");
  }

  @Override
  @Nonnull
  public String getAdvice() {
    // The branch name is HTML-escaped before it goes into the advice text, so characters such as <
    // and & appear literally.
    return getText("git.error.branch.does.not.exist", StringEscapeUtils.escapeHtml(this.branchName));
  }
}
