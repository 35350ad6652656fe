/*
 * Declares a per-thread lookup of the repositories a user may access, plus reset to drop the
 * calling thread's cached state.
 */
package com.galdatix.jira.git;

import com.atlassian.jira.user.ApplicationUser;
import com.galdatix.jira.git.gitmanager.SingleGitManager;

import java.util.Collection;

public interface ThreadLocalPermissionManager {
    /**
     * This method is intended for closing procedures.
     */
    public void reset();

    public Collection<SingleGitManager> getAccessedRepositoriesForUser(ApplicationUser user);
}
