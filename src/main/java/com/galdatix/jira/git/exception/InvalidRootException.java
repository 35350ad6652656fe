/*
 * Reports an invalid root path in one of two modes, chosen by whether an explicit message was
 * given.
 */
package com.galdatix.jira.git.exception;

import org.apache.commons.lang.StringEscapeUtils;

public class InvalidRootException extends GitPluginException {

  private String root;

  private String message;

  public InvalidRootException(String root) {
    this.root = root;
  }

  public InvalidRootException(String root, String message) {
    this.message = message;
    this.root = root;
  }

  @Override
  public String getMessage() {
    // With a message, that text is returned as is; without one, the escaped root fills the key.
    // For example, new InvalidRootException("/x") yields the key-based text.
    return null != this.message? this.message : getText("git.errors.path.is.invalid", StringEscapeUtils.escapeHtml(root));
  }

  @Override
  protected String getAdviceKey() {
    // The advice key is present only in the key-based mode, so a caller-supplied message comes
    // with no advice.
    return null == this.message? "git.error.path.is.invalid.advice": null;
  }

}
