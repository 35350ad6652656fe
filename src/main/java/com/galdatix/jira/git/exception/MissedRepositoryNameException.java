/*
 * Reports an origin from which no repository name could be taken. The HTML-escaped origin fills
 * the message key, and a matching advice key is given.
 */
package com.galdatix.jira.git.exception;

import org.apache.commons.lang.StringEscapeUtils;

public class MissedRepositoryNameException extends GitPluginException {

    private String origin;

    public MissedRepositoryNameException(String origin) {
      this.origin = origin;
    }

    @Override
    public String getMessage() {
      return getText("git.error.missed.repository.name", StringEscapeUtils.escapeHtml(origin));
    }

    @Override
    protected String getAdviceKey() {
      return "git.error.missed.repository.name.advice";
    }

  }
