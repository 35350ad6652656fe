package com.galdatix.jira.git.utils;

import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.jira.util.JiraKeyUtils;

import java.nio.file.Paths;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

public class JiraUtilsImpl implements JiraUtils {

  private static String FURIOUS_WOMBAT = "furious-wombat.feature";

  private BuildUtilsInfo buildUtilsInfo;
  private JiraHome jiraHome;

  private Boolean isTestFileKeyPresent;

  public JiraUtilsImpl(BuildUtilsInfo buildUtilsInfo, JiraHome jiraHome) {
    this.buildUtilsInfo = buildUtilsInfo;
    this.jiraHome = jiraHome;
  }

  @Override
  public boolean isVersionGreaterOrEqualsThan(int... versionNumbers) {
    int[] actualVersionNumbers = buildUtilsInfo.getVersionNumbers();
    for (int i = 0; i < actualVersionNumbers.length; i++) {
      if (i >= versionNumbers.length) {  //  actualVersionNumbers = {6, 0, 1}, versionNumbers = {6, 0}
        return true;
      }

      if (actualVersionNumbers[i] > versionNumbers[i]) {  //  actualVersionNumbers = {6, 0, 1}, versionNumbers = {5, 0}
        return true;
      }
      else if (actualVersionNumbers[i] < versionNumbers[i]) {  //  actualVersionNumbers = {6, 0, 1}, versionNumbers = {6, 1}
        return false;
      }
    }
    // i.e. actualVersionNumbers = {6, 0, 1}, versionNumbers = {6, 0, 1}
    return actualVersionNumbers.length >= versionNumbers.length;
  }

  @Override
  public boolean isGitServerEnabled() {
    return isTestFileKeyPresent();
  }

  @Override
  public boolean isCodeCommentsHidden() {
    return !isTestFileKeyPresent();
  }

  @Override
  public boolean isCodeReviewFeatureEnabled() {
    return isTestFileKeyPresent();
  }

  /**
   * The marker file is checked once and the answer is cached for the life of this instance. Adding
   * or removing the file later has no effect on this instance.
   */
  private boolean isTestFileKeyPresent() {
    if (null == isTestFileKeyPresent) {
      isTestFileKeyPresent =
          FileUtils.getFile(jiraHome.getHomePath(), "data", "git-plugin", FURIOUS_WOMBAT).exists();
    }
    return isTestFileKeyPresent;
  }

  /**
   * @return all the potential JIRA issues IDs from the given string
   * This method will treat http urls starting with // as potential jira
   * issue keys, so we clean it up to ensure that only valid keys will be returned.
   */
  public static List<String> getIssueKeysFromString(String string) {
    // A null string throws from replace. Upper-casing lets lowercase text such as "abc-12" be
    // found as "ABC-12".
    String improvedString = findPotentialUrlIssueKeys(string);
    return JiraKeyUtils.getIssueKeysFromString(StringUtils.upperCase(improvedString));
  }

  private static String findPotentialUrlIssueKeys(String haystack) {
    return haystack.replace("//", " ");
  }

  @Override
  public String getLocalHomePath() {
    return jiraHome.getLocalHomePath();
  }

  @Override
  public boolean isPathInsideJiraHome(String root) {
    // A null root gives false. The check compares the normalised path, element by element, with
    // the absolute data directory path.
    String jiraData = jiraHome.getDataDirectory().getAbsolutePath();
    return null != root && Paths.get(root).normalize().startsWith(Paths.get(jiraData).normalize());
  }
}
