/*
 * Reports a repository key that is already taken, optionally keeping the cause. The HTML-escaped
 * key fills the message key, and the advice key is fixed.
 */
package com.galdatix.jira.git.exception;

import org.apache.commons.lang.StringEscapeUtils;

public class
  NonUniqueRepositoryKeyException extends GitPluginException {

  private String key;

  public NonUniqueRepositoryKeyException(String key) {
    this.key = key;
  }

  public NonUniqueRepositoryKeyException(String key, Exception e) {
    super(e);
    this.key = key;
  }

  @Override
  public String getMessage() {
    return getText("git.error.repository.key.is.not.unique", StringEscapeUtils.escapeHtml(key));
  }

  @Override
  protected String getAdviceKey() {
    return "git.error.non.unique.key.advice";
  }
}
