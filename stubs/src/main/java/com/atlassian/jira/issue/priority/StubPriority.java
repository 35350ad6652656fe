// Stand-in for Jira's priorities: the one priority "Medium" that new issues get.
package com.atlassian.jira.issue.priority;

public class StubPriority implements Priority {
    public static final StubPriority MEDIUM = new StubPriority("Medium", 3L);

    private final String name;
    private final Long sequence;

    public StubPriority(String name, Long sequence) {
        this.name = name;
        this.sequence = sequence;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the name here, whereas Jira keeps a separate description for each priority.
     */
    public String getDescription() {
        return name;
    }

    public String getCompleteIconUrl() {
        return "/images/icons/priorities/" + name.toLowerCase() + ".svg";
    }

    public Long getSequence() {
        return sequence;
    }
}
