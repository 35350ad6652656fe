// Stand-in for Jira's status categories: new, indeterminate and done with their colours.
package com.atlassian.jira.issue.status.category;

public class StubStatusCategory implements StatusCategory {
    public static final StubStatusCategory TO_DO = new StubStatusCategory("new", "blue-gray");
    public static final StubStatusCategory IN_PROGRESS = new StubStatusCategory("indeterminate", "yellow");
    public static final StubStatusCategory DONE = new StubStatusCategory("done", "green");

    private final String key;
    private final String colorName;

    public StubStatusCategory(String key, String colorName) {
        this.key = key;
        this.colorName = colorName;
    }

    public String getKey() {
        return key;
    }

    public String getColorName() {
        return colorName;
    }
}
