// Stand-in for Jira's UserSearchParams: which users a user search returns.
package com.atlassian.jira.bc.user.search;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.user.UserFilter;
import com.google.common.base.Predicate;

import java.util.Set;

/**
 * Unlike Jira's class, which has getUserFilter and getProjectIds, this stub keeps userFilter and
 * projectIds with no getter.
 */
public class UserSearchParams {
    private final boolean allowEmptyQuery;
    private final boolean includeActive;
    private final boolean includeInactive;
    private final boolean canMatchEmail;
    private final UserFilter userFilter;
    private final Set<Long> projectIds;
    private final Predicate<User> postProcessingFilter;
    private final Integer maxResults;

    public UserSearchParams(boolean allowEmptyQuery, boolean includeActive, boolean includeInactive) {
        this(allowEmptyQuery, includeActive, includeInactive, false, null, null, null, null);
    }

    public UserSearchParams(boolean allowEmptyQuery, boolean includeActive, boolean includeInactive,
            boolean canMatchEmail, UserFilter userFilter, Set<Long> projectIds,
            Predicate<User> postProcessingFilter, Integer maxResults) {
        this.allowEmptyQuery = allowEmptyQuery;
        this.includeActive = includeActive;
        this.includeInactive = includeInactive;
        this.canMatchEmail = canMatchEmail;
        this.userFilter = userFilter;
        this.projectIds = projectIds;
        this.postProcessingFilter = postProcessingFilter;
        this.maxResults = maxResults;
    }

    public boolean allowEmptyQuery() {
        return allowEmptyQuery;
    }

    public boolean includeActive() {
        return includeActive;
    }

    public boolean includeInactive() {
        return includeInactive;
    }

    public boolean canMatchEmail() {
        return canMatchEmail;
    }

    public Predicate<User> getPostProcessingFilter() {
        return postProcessingFilter;
    }

    public Integer getMaxResults() {
        return maxResults;
    }
}
