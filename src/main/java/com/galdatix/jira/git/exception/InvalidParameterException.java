/*
 * Parameter error with an optional caller-given message and no advice key.
 */
package com.galdatix.jira.git.exception;

public class InvalidParameterException extends GitPluginException{

  public InvalidParameterException() {
    super();
  }

  public InvalidParameterException(String message) {
    super(message);
  }

  @Override
  protected String getAdviceKey() {
    return null;
  }
}
