// Stand-in for Jira's IndexPathManager: where the Lucene indexes live.
package com.atlassian.jira.config.util;

public interface IndexPathManager {

    String getIndexRootPath();

    String getPluginIndexRootPath();
}
