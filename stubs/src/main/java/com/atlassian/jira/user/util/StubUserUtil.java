// Stand-in for Jira's UserUtil: reads the host's user store.
package com.atlassian.jira.user.util;

import com.atlassian.jira.user.ApplicationUser;

public class StubUserUtil implements UserUtil {
    private final UserManager userManager;

    public StubUserUtil(UserManager userManager) {
        this.userManager = userManager;
    }

    public ApplicationUser getUserByName(String username) {
        return userManager.getUserByName(username);
    }
}
