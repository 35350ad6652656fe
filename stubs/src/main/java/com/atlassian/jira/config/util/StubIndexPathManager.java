// Stand-in for Jira's IndexPathManager implementation: indexes under <Jira home>/caches/indexes.
package com.atlassian.jira.config.util;

import java.io.File;

public class StubIndexPathManager implements IndexPathManager {

    private final JiraHome jiraHome;

    public StubIndexPathManager(JiraHome jiraHome) {
        this.jiraHome = jiraHome;
    }

    @Override
    public String getIndexRootPath() {
        // Always the default folder, whereas Jira's index path can be set to a custom folder.
        File root = new File(new File(jiraHome.getLocalHome(), "caches"), "indexes");
        root.mkdirs();
        return root.getPath();
    }

    @Override
    public String getPluginIndexRootPath() {
        File root = new File(getIndexRootPath(), "plugins");
        root.mkdirs();
        return root.getPath();
    }
}
