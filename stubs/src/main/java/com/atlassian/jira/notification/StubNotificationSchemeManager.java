// Stand-in for Jira's default notification scheme: the reporter, the assignee and the watchers.
package com.atlassian.jira.notification;

import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.watchers.StubWatcherManager;
import com.atlassian.jira.issue.watchers.WatcherManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class StubNotificationSchemeManager implements NotificationSchemeManager {
    private final StubWatcherManager watcherManager;
    private final UserManager userManager;

    public StubNotificationSchemeManager(WatcherManager watcherManager, UserManager userManager) {
        this.watcherManager = (StubWatcherManager) watcherManager;
        this.userManager = userManager;
    }

    /**
     * Unlike Jira, which picks recipients from the project's notification scheme for the event
     * type, this stub always notifies the non-null reporter, assignee and watchers, each once, in
     * that order.
     */
    public Collection<NotificationRecipient> getRecipients(IssueEvent event) {
        Issue issue = event.getIssue();
        Set<ApplicationUser> users = new LinkedHashSet<>();
        if (issue.getReporter() != null) {
            users.add(issue.getReporter());
        }
        if (issue.getAssignee() != null) {
            users.add(issue.getAssignee());
        }
        for (String key : watcherManager.getWatcherKeys(issue)) {
            ApplicationUser user = userManager.getUserByKey(key);
            if (user != null) {
                users.add(user);
            }
        }
        Collection<NotificationRecipient> result = new ArrayList<>();
        for (ApplicationUser user : users) {
            result.add(new NotificationRecipient(user));
        }
        return result;
    }
}
