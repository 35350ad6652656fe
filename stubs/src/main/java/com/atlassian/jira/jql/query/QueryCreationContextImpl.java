// Stand-in for Jira's QueryCreationContextImpl: a QueryCreationContext for one user.
package com.atlassian.jira.jql.query;

import com.atlassian.jira.user.ApplicationUser;

public class QueryCreationContextImpl implements QueryCreationContext {

    private final ApplicationUser user;
    private final boolean securityOverriden;

    public QueryCreationContextImpl(ApplicationUser user) {
        this(user, false);
    }

    public QueryCreationContextImpl(ApplicationUser user, boolean securityOverriden) {
        this.user = user;
        this.securityOverriden = securityOverriden;
    }

    @Override
    public ApplicationUser getApplicationUser() {
        return user;
    }

    @Override
    public boolean isSecurityOverriden() {
        return securityOverriden;
    }
}
