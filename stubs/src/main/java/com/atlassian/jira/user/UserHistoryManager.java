// Stand-in for Jira's UserHistoryManager: a user's recently used items.
package com.atlassian.jira.user;

import java.util.List;

public interface UserHistoryManager {
    void addItemToHistory(UserHistoryItem.Type type, ApplicationUser user, String entityId);

    List<UserHistoryItem> getHistory(UserHistoryItem.Type type, ApplicationUser user);
}
