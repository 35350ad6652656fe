// Stand-in for Jira's NotificationSchemeManager: who is notified of an issue event.
package com.atlassian.jira.notification;

import com.atlassian.jira.event.issue.IssueEvent;

import java.util.Collection;

public interface NotificationSchemeManager {
    Collection<NotificationRecipient> getRecipients(IssueEvent event);
}
