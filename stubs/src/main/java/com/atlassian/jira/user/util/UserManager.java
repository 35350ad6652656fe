// Stand-in for Jira's UserManager: looks users up.
package com.atlassian.jira.user.util;

import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;
import java.util.Optional;

public interface UserManager {
    Collection<ApplicationUser> getAllApplicationUsers();

    Optional<ApplicationUser> getUserById(Long id);

    ApplicationUser getUserByKey(String key);

    ApplicationUser getUserByName(String username);
}
