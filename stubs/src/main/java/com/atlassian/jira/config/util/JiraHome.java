// Stand-in for Jira's JiraHome: the Jira home folder and its data folder.
package com.atlassian.jira.config.util;

import java.io.File;

public interface JiraHome {

    File getHome();

    String getHomePath();

    File getLocalHome();

    String getLocalHomePath();

    File getDataDirectory();
}
