// Stand-in for Jira's WatcherManager: who watches which issue.
package com.atlassian.jira.issue.watchers;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.task.context.Context;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;

public interface WatcherManager {
    boolean isWatching(ApplicationUser user, Issue issue);

    void startWatching(ApplicationUser user, Issue issue);

    void startWatching(ApplicationUser user, Collection<Issue> issues, Context taskContext);
}
