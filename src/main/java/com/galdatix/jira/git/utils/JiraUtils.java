/*
 * Queries about the running Jira: version comparison, feature switches and Jira home paths.
 */
package com.galdatix.jira.git.utils;

public interface JiraUtils {

  boolean isVersionGreaterOrEqualsThan(int... desiredVersionNumbers);

  boolean isGitServerEnabled();

  boolean isCodeCommentsHidden();

  boolean isCodeReviewFeatureEnabled();

  String getLocalHomePath();

  boolean isPathInsideJiraHome(String path);
}
