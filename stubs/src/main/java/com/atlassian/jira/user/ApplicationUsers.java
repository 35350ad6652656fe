// Stand-in for Jira's ApplicationUsers: converts a directory user to a Jira user.
package com.atlassian.jira.user;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.user.util.StubUserManager;

public final class ApplicationUsers {
    private ApplicationUsers() {
    }

    public static ApplicationUser from(User user) {
        if (user == null || user instanceof ApplicationUser) {
            return (ApplicationUser) user;
        }
        return StubUserManager.getInstance().getUserByName(user.getName());
    }
}
