/*
 * Reports an empty project mapping for the item named by the display name, with a fixed advice
 * key.
 */
package com.galdatix.jira.git.exception;

import org.apache.commons.lang.StringEscapeUtils;

public class EmptyProjectMappingException extends GitPluginException {
  private final String displayName;

  public EmptyProjectMappingException(String displayName) {
    super();
    this.displayName = displayName;
  }

  @Override
  public String getMessage() {
    // The name is HTML-escaped before it reaches getText, so a name like a<b is passed as a&lt;b.
    return getText("git.error.empty.project.mapping", StringEscapeUtils.escapeHtml(displayName));
  }

  @Override
  protected String getAdviceKey() {
    return "git.error.empty.project.mapping.advice";
  }

}
