/*
 * Reports an invalid host for a given origin while keeping the underlying exception.
 */
package com.galdatix.jira.git.exception;

import org.apache.commons.lang.StringEscapeUtils;

public class InvalidHostException extends GitPluginException {

  private String origin;

  public InvalidHostException(String origin, Exception ex) {
    super(ex);
    this.origin = origin;
  }

  @Override
  public String getMessage() {
    // Only the HTML-escaped origin is passed to getText, so the wrapped exception's message is not
    // part of this text.
    return getText("git.error.invalid.host", StringEscapeUtils.escapeHtml(origin));
  }

  @Override
  protected String getAdviceKey() {
    return "git.error.invalid.host.advice";
  }

}
