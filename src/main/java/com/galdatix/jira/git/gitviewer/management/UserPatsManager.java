/*
 * Stores personal access tokens per user, keyed by repository id: read all or one, test presence,
 * store one, remove stale entries.
 */
package com.galdatix.jira.git.gitviewer.management;

import com.atlassian.jira.user.ApplicationUser;

import java.util.Map;

public interface UserPatsManager {
    Map<Integer, String> getPats(ApplicationUser user);
    String getPat(final Integer repoId, ApplicationUser user);
    boolean hasPat(final Integer repoId, ApplicationUser user);
    void setPat(final Integer repoId, final String pat, ApplicationUser user);
    void cleanup();
}
