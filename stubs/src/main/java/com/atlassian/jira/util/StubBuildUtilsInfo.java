// Stand-in for Jira's BuildUtilsInfo implementation: the stand-in host reports one fixed Jira version.
package com.atlassian.jira.util;

import java.util.Arrays;

/**
 * The version is the system property "jira.version" when set, else {@value #DEFAULT_VERSION}.
 */
public class StubBuildUtilsInfo implements BuildUtilsInfo {

    public static final String DEFAULT_VERSION = "8.20.10";

    private final String version;

    public StubBuildUtilsInfo() {
        this.version = System.getProperty("jira.version", DEFAULT_VERSION);
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public int[] getVersionNumbers() {
        String[] parts = version.split("[.-]");
        int[] numbers = new int[parts.length];
        int n = 0;
        for (String part : parts) {
            if (!part.matches("\\d+")) {
                break;
            }
            numbers[n++] = Integer.parseInt(part);
        }
        return Arrays.copyOf(numbers, n);
    }
}
