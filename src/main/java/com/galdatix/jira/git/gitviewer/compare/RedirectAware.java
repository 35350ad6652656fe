/*
 * Declares a single redirect step that may fail with an IOException.
 */
package com.galdatix.jira.git.gitviewer.compare;

import java.io.IOException;

public interface RedirectAware {
    void processRedirect() throws IOException;
}
