// Stand-in for Jira's user history: per user and type, the most recent items first, in memory.
package com.atlassian.jira.user;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * History lives only in this map and is lost with the object, unlike Jira, which stores user
 * history in its database.
 */
public class StubUserHistoryManager implements UserHistoryManager {
    private static final int MAX_ITEMS = 50;

    private final Map<String, LinkedList<UserHistoryItem>> histories = new HashMap<>();

    public StubUserHistoryManager() {
    }

    public synchronized void addItemToHistory(UserHistoryItem.Type type, ApplicationUser user, String entityId) {
        LinkedList<UserHistoryItem> items = histories.computeIfAbsent(key(type, user), k -> new LinkedList<>());
        for (Iterator<UserHistoryItem> it = items.iterator(); it.hasNext(); ) {
            if (it.next().getEntityId().equals(entityId)) {
                it.remove();
            }
        }
        items.addFirst(new UserHistoryItem(type, entityId, System.currentTimeMillis()));
        while (items.size() > MAX_ITEMS) {
            items.removeLast();
        }
    }

    public synchronized List<UserHistoryItem> getHistory(UserHistoryItem.Type type, ApplicationUser user) {
        List<UserHistoryItem> items = histories.get(key(type, user));
        return items == null ? new ArrayList<UserHistoryItem>() : new ArrayList<UserHistoryItem>(items);
    }

    private static String key(UserHistoryItem.Type type, ApplicationUser user) {
        return (user == null ? "" : user.getKey()) + "\n" + type.getName();
    }
}
