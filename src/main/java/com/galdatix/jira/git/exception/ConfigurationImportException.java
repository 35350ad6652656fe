/*
 * Signals a failed configuration import with a message given by the caller and no advice key.
 */
package com.galdatix.jira.git.exception;

public class ConfigurationImportException extends GitPluginException {

  public ConfigurationImportException(String message) {
    super(message);
  }

  @Override
  protected String getAdviceKey() {
    return null;
  }
}
