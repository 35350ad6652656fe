// Stand-in for Jira's UserUtils: static user look-ups.
package com.atlassian.jira.user;

import com.atlassian.jira.user.util.StubUserManager;
import com.atlassian.jira.user.util.UserManager;

public final class UserUtils {
    private UserUtils() {
    }

    public static ApplicationUser getUser(String username) {
        return getUserManager().getUserByName(username);
    }

    public static UserManager getUserManager() {
        // Returns the most recently built in-memory store rather than Jira's registered user
        // manager component.
        return StubUserManager.getInstance();
    }
}
