// Stand-in for Jira's JiraAuthenticationContext: a per-thread user that the host sets for each request.
package com.atlassian.jira.security;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.StubI18nHelper;

import java.util.Locale;

public class StubJiraAuthenticationContext implements JiraAuthenticationContext {
    private final ThreadLocal<ApplicationUser> user = new ThreadLocal<>();

    public StubJiraAuthenticationContext() {
    }

    /** Sets (or with null clears) the current thread's user. */
    public void setLoggedInUser(ApplicationUser loggedInUser) {
        if (loggedInUser == null) {
            user.remove();
        } else {
            user.set(loggedInUser);
        }
    }

    public ApplicationUser getLoggedInUser() {
        return user.get();
    }

    public Locale getLocale() {
        // English is always returned here, unlike Jira, which gives the logged-in user's own
        // locale.
        return Locale.ENGLISH;
    }

    public I18nHelper getI18nHelper() {
        return new StubI18nHelper();
    }
}
