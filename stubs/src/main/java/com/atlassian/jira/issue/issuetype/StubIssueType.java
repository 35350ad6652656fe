// Stand-in for Jira's issue types: a fixed set, Bug, Task and Sub-task (id "5").
package com.atlassian.jira.issue.issuetype;

import java.util.Arrays;
import java.util.List;

public class StubIssueType implements IssueType {
    public static final StubIssueType BUG = new StubIssueType("1", "Bug", false);
    public static final StubIssueType TASK = new StubIssueType("3", "Task", false);
    public static final StubIssueType SUB_TASK = new StubIssueType("5", "Sub-task", true);
    public static final List<IssueType> ALL = Arrays.<IssueType>asList(BUG, TASK, SUB_TASK);

    private final String id;
    private final String name;
    private final boolean subTask;

    public StubIssueType(String id, String name, boolean subTask) {
        this.id = id;
        this.name = name;
        this.subTask = subTask;
    }

    public static IssueType byId(String id) {
        for (IssueType type : ALL) {
            if (type.getId().equals(id)) {
                return type;
            }
        }
        return null;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        // Gives the name, whereas Jira's issue types keep a separate description.
        return name;
    }

    public String getCompleteIconUrl() {
        return "/images/icons/issuetypes/" + name.toLowerCase() + ".png";
    }

    public boolean isSubTask() {
        return subTask;
    }
}
