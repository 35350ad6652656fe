// Stand-in for Jira's SubTaskManager implementation: keeps the parent -> sub-task links in memory.
package com.atlassian.jira.config;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class StubSubTaskManager implements SubTaskManager {

    private final Map<Long, List<Long>> subTasks = new ConcurrentHashMap<Long, List<Long>>();

    public StubSubTaskManager() {
    }

    @Override
    public void createSubTaskIssueLink(Issue parentIssue, Issue subTaskIssue, ApplicationUser remoteUser) {
        // Ignores the user and keeps the link only in memory, while Jira stores it as an issue
        // link.
        subTasks.computeIfAbsent(parentIssue.getId(), k -> new CopyOnWriteArrayList<Long>()).add(subTaskIssue.getId());
    }

    /** Ids of the sub-tasks linked to the parent, in link order. */
    public List<Long> getSubTaskIds(Long parentId) {
        List<Long> ids = subTasks.get(parentId);
        return ids == null ? Collections.<Long>emptyList() : new ArrayList<Long>(ids);
    }
}
