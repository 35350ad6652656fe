/*
 * Web-fragment condition that shows an item only when the running Jira major.minor version lies in
 * the half-open interval [greaterOrEqualTo, lessThan). The bounds are read once from the module
 * parameters in init and compared against the current build version each time shouldDisplay runs.
 * A missing or blank bound leaves that side of the interval open, and only major and minor numbers
 * take part.
 */
package com.galdatix.jira.git.utils;

import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class IsVersionInInterval implements Condition {

  static final String PARAM_GREATER_OR_EQUAL_TO = "greaterOrEqualTo";
  static final String PARAM_LESS_THAN = "lessThan";

  private Version greaterOrEqualTo;
  private Version lessThan;
  private BuildUtilsInfo buildUtilsInfo;

  public IsVersionInInterval(BuildUtilsInfo buildUtilsInfo) {
    this.buildUtilsInfo = buildUtilsInfo;
  }

  public void init(Map<String, String> paramMap) throws PluginParseException {
    greaterOrEqualTo = buildVersionByString(paramMap.get(PARAM_GREATER_OR_EQUAL_TO));
    lessThan = buildVersionByString(paramMap.get(PARAM_LESS_THAN));
  }

  public boolean shouldDisplay(Map<String, Object> context){
    Version current = new Version(buildUtilsInfo.getVersionNumbers());
    // Example: bounds 7.0 and 8.5 with Jira 8.4 give true; 8.5 gives false because the upper bound
    // is exclusive, and 6.9 gives false.
    return (greaterOrEqualTo == null || !current.lessThan(greaterOrEqualTo)) &&
           (lessThan == null || current.lessThan(lessThan));
  }

  @Override
  public String toString() {
    return String.format("[%s, %s] for %s",
        (greaterOrEqualTo == null ? "null" : greaterOrEqualTo),
        (lessThan == null ? "null" : lessThan),
        new Version(buildUtilsInfo.getVersionNumbers()));
  }

  private Version buildVersionByString(String strVersion) {
    if (StringUtils.isBlank(strVersion))
      return null;

    // "8" becomes 8.0 and "8.5.2" becomes 8.5, since parts after minor are dropped; a non-numeric
    // part throws NumberFormatException.
    String[] vector = strVersion.trim().split("\\.");
    // An input made only of dots, such as ".", splits to an empty array and is treated like a
    // missing bound.
    if (vector.length == 0)
      return null;

    return new Version(Integer.parseInt(vector[0]), vector.length == 1 ? 0 : Integer.parseInt(vector[1]));
  }

  public static class Version {
    public final int major;
    public final int minor;

    /**
     * Expects at least two elements, major then minor; any further elements are ignored.
     */
    public Version(int[] vector) {
      this(vector[0], vector[1]);
    }

    public Version(int major, int minor) {
      this.major = major;
      this.minor = minor;
    }


    /**
     * Orders by major first and compares minor only when the majors are equal, so 7.9 is less than
     * 8.0.
     */
    public boolean lessThan(Version that) {
      return this.major < that.major ||
          this.major == that.major && this.minor < that.minor;
    }

    @Override
    public String toString() {
      return major + "." + minor;
    }
  }
}
