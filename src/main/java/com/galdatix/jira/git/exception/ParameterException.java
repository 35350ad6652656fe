/*
 * Unchecked parameter error, so callers need not declare or catch it, unlike the plugin
 * exceptions.
 */
package com.galdatix.jira.git.exception;

public class ParameterException extends RuntimeException {

  public ParameterException(final String msg) {
    super(msg);
  }

}
