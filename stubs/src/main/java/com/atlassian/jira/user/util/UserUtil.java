// Stand-in for Jira's UserUtil: user look-up by name.
package com.atlassian.jira.user.util;

import com.atlassian.jira.user.ApplicationUser;

public interface UserUtil {
    ApplicationUser getUserByName(String username);
}
