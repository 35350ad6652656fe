/*
 * Reports an invalid private key from a fixed message key and advice key; a wrapped cause does not
 * change either text.
 */
package com.galdatix.jira.git.exception;

public class InvalidPrivateKeyException extends GitPluginException {

  public InvalidPrivateKeyException() {
  }

  public InvalidPrivateKeyException(Exception e) {
    super(e);
  }

  @Override
  public String getMessage() {
    return getText("git.error.invalid.private.key");

  }

  @Override
  protected String getAdviceKey() {
    return "git.error.invalid.private.key.advice";
  }

}
