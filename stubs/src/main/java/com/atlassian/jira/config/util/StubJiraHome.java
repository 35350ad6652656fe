// Stand-in for Jira's JiraHome implementation: a folder the host sets; shared and local home are the same folder.
package com.atlassian.jira.config.util;

import java.io.File;

/**
 * The folder is the system property "jira.home" when set, else a "jira-home" folder in the
 * working folder, unless the host calls {@link #setHome(File)}. The data folder is "data" in it.
 */
public class StubJiraHome implements JiraHome {

    private volatile File home;

    public StubJiraHome() {
        this.home = new File(System.getProperty("jira.home", "jira-home")).getAbsoluteFile();
    }

    public void setHome(File home) {
        this.home = home.getAbsoluteFile();
    }

    @Override
    public File getHome() {
        home.mkdirs();
        return home;
    }

    @Override
    public String getHomePath() {
        return getHome().getPath();
    }

    @Override
    public File getLocalHome() {
        return getHome();
    }

    @Override
    public String getLocalHomePath() {
        return getLocalHome().getPath();
    }

    @Override
    public File getDataDirectory() {
        File data = new File(getHome(), "data");
        data.mkdirs();
        return data;
    }
}
