/*
 * Reports an invalid origin, with or without an underlying exception. Both constructors keep the
 * origin, and the message and advice keys stay the same either way.
 */
package com.galdatix.jira.git.exception;

import org.apache.commons.lang.StringEscapeUtils;

public class InvalidOriginException extends GitPluginException {
  private String origin;

  public InvalidOriginException(String origin) {
    this.origin = origin;
  }

  public InvalidOriginException(String origin, Exception e) {
    super(e);
    this.origin = origin;
  }

  @Override
  public String getMessage() {
    // The origin is HTML-escaped first, so characters such as < and & are passed as entities
    // rather than markup.
    return getText("git.error.invalid.origin", StringEscapeUtils.escapeHtml(origin));
  }

  @Override
  protected String getAdviceKey() {
    return "git.error.invalid.origin.advice";
  }

}
