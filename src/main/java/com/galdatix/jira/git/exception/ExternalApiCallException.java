/*
 * Wraps another exception, reusing its message and handing back its toString text as the advice
 * value.
 */
package com.galdatix.jira.git.exception;

public class ExternalApiCallException extends GitPluginException {

  private String advice;

  public ExternalApiCallException(Exception ex) {
    super(ex.getMessage());
    this.advice = ex.toString();
  }

  @Override
  protected String getAdviceKey() {
      return advice;
  }
  
}
