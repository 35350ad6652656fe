// Stand-in for Jira's user search: filters the host's in-memory users.
package com.atlassian.jira.bc.user.search;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.StubApplicationUser;
import com.atlassian.jira.user.util.UserManager;

import java.util.ArrayList;
import java.util.List;

public class StubUserSearchService implements UserSearchService {
    private final UserManager userManager;

    public StubUserSearchService(UserManager userManager) {
        this.userManager = userManager;
    }

    public List<ApplicationUser> findUsers(String query, UserSearchParams params) {
        List<ApplicationUser> result = new ArrayList<>();
        String q = query == null ? "" : query.trim().toLowerCase();
        if (q.isEmpty() && !params.allowEmptyQuery()) {
            return result;
        }
        for (ApplicationUser user : userManager.getAllApplicationUsers()) {
            boolean active = !(user instanceof StubApplicationUser) || ((StubApplicationUser) user).isActive();
            if (active ? !params.includeActive() : !params.includeInactive()) {
                continue;
            }
            if (!q.isEmpty() && !matches(user, q, params.canMatchEmail())) {
                continue;
            }
            if (params.getPostProcessingFilter() != null && !params.getPostProcessingFilter().apply(user.getDirectoryUser())) {
                continue;
            }
            result.add(user);
            if (params.getMaxResults() != null && result.size() >= params.getMaxResults()) {
                break;
            }
        }
        return result;
    }

    public Iterable<ApplicationUser> findUsersByEmail(String email) {
        List<ApplicationUser> result = new ArrayList<>();
        for (ApplicationUser user : userManager.getAllApplicationUsers()) {
            if (email != null && email.equalsIgnoreCase(user.getEmailAddress())) {
                result.add(user);
            }
        }
        return result;
    }

    /**
     * A user matches only when the query is a prefix of the whole username, display name or email.
     * Jira also matches the start of each word, so "smi" finds "John Smith" there but not here.
     */
    private static boolean matches(ApplicationUser user, String q, boolean email) {
        return user.getUsername().toLowerCase().startsWith(q)
                || (user.getDisplayName() != null && user.getDisplayName().toLowerCase().startsWith(q))
                || (email && user.getEmailAddress() != null && user.getEmailAddress().toLowerCase().startsWith(q));
    }
}
