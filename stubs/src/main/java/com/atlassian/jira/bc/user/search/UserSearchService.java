// Stand-in for Jira's UserSearchService: finds users by text or e-mail.
package com.atlassian.jira.bc.user.search;

import com.atlassian.jira.user.ApplicationUser;

import java.util.List;

public interface UserSearchService {
    /** Called by reflection (CompatibilityUserSearchService). */
    List<ApplicationUser> findUsers(String query, UserSearchParams params);

    Iterable<ApplicationUser> findUsersByEmail(String email);
}
