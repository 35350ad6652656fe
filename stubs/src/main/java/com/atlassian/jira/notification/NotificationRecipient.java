// Stand-in for Jira's NotificationRecipient: a user to be notified.
package com.atlassian.jira.notification;

import com.atlassian.jira.user.ApplicationUser;

public class NotificationRecipient {
    private final ApplicationUser user;

    public NotificationRecipient(ApplicationUser user) {
        this.user = user;
    }

    public ApplicationUser getUser() {
        return user;
    }
}
