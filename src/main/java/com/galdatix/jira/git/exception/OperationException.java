/*
 * Wraps an operation failure. When a cause chain exists, the message is rebuilt from that chain
 * rather than from the exception's own text.
 */
package com.galdatix.jira.git.exception;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class OperationException extends GitPluginException {

  public OperationException(Exception root) {
    super(root);
  }

  public OperationException(String message, Throwable cause) {
      super(message, cause);
  }

  public OperationException(String string) {
    super(string);
  }

  @Override
  public String getMessage() {
    // With no cause, the message given at construction is returned. With a cause, that message is
    // dropped even when the two-argument constructor supplied one.
    Throwable th = getCause();
    if (th != null) {
      List<String> causes = new ArrayList<String>();

      // Walks the chain one cause at a time, one line per cause. For example, a
      // RuntimeException("a") caused by an IOException("b") gives "java.lang.RuntimeException: a"
      // and "java.io.IOException: b", joined by a newline.
      while (null != th) {
        causes.add(String.format("%s: %s", th.getClass().getCanonicalName(), th.getMessage()));
        th = th.getCause();
      }
      return StringUtils.join(causes, "\n");
    }
    else {
      return super.getMessage();
    }
  }

  @Override
  protected String getAdviceKey() {
    return "git.error.operation.advice";
  }
}
