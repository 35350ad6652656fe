// Stand-in for Jira's resolutions: "Done", set when an issue reaches the Done status.
package com.atlassian.jira.issue.resolution;

public class StubResolution implements Resolution {
    public static final StubResolution DONE = new StubResolution("Done");

    private final String name;

    public StubResolution(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
