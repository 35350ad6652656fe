// Stand-in for Jira's change history: field changes recorded per issue id, in memory.
package com.atlassian.jira.issue.changehistory;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.history.ChangeItemBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StubChangeHistoryManager implements ChangeHistoryManager {
    private final Map<Long, List<ChangeItemBean>> changes = new HashMap<>();

    public StubChangeHistoryManager() {
    }

    /** Records a change, e.g. field "Key" from "OLD-1" to "NEW-1" when an issue moved. */
    public synchronized void addChange(Issue issue, String field, String from, String to) {
        changes.computeIfAbsent(issue.getId(), k -> new ArrayList<>()).add(new ChangeItemBean(field, from, to));
    }

    public synchronized List<ChangeItemBean> getChangeItemsForField(Issue issue, String fieldName) {
        List<ChangeItemBean> result = new ArrayList<>();
        for (ChangeItemBean item : changes.getOrDefault(issue.getId(), new ArrayList<>())) {
            if (item.getField().equalsIgnoreCase(fieldName)) {
                result.add(item);
            }
        }
        return result;
    }
}
