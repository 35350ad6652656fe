// Stand-in for Jira's watchers: issue id to watching user keys, in memory.
package com.atlassian.jira.issue.watchers;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.task.context.Context;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class StubWatcherManager implements WatcherManager {
    private final Map<Long, Set<String>> watchers = new HashMap<>();

    public StubWatcherManager() {
    }

    public synchronized boolean isWatching(ApplicationUser user, Issue issue) {
        Set<String> keys = watchers.get(issue.getId());
        return user != null && keys != null && keys.contains(user.getKey());
    }

    public synchronized void startWatching(ApplicationUser user, Issue issue) {
        if (user != null && issue != null) {
            watchers.computeIfAbsent(issue.getId(), k -> new LinkedHashSet<>()).add(user.getKey());
        }
    }

    public void startWatching(ApplicationUser user, Collection<Issue> issues, Context taskContext) {
        // The task context is not used here, whereas Jira reports progress to it as each issue is
        // handled.
        for (Issue issue : issues) {
            startWatching(user, issue);
        }
    }

    /** The keys of the users watching an issue. */
    public synchronized Set<String> getWatcherKeys(Issue issue) {
        Set<String> keys = watchers.get(issue.getId());
        return keys == null ? new LinkedHashSet<String>() : new LinkedHashSet<String>(keys);
    }
}
