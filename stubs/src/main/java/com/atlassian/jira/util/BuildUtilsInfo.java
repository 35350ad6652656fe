// Stand-in for Jira's BuildUtilsInfo: the version of the running Jira.
package com.atlassian.jira.util;

public interface BuildUtilsInfo {

    String getVersion();

    int[] getVersionNumbers();
}
