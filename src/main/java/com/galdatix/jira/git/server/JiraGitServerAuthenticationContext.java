/*
 * Keeps the authenticated user name as a String attribute on the HTTP session and reads it back,
 * optionally resolving it to an ApplicationUser. Reads never create a session; writing one does.
 */
package com.galdatix.jira.git.server;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserUtil;
import com.atlassian.sal.api.user.UserManager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;

/**
 * Handles authentication via the HTTP session.
 * We store user name in request session when user is authenticated
 */
public class JiraGitServerAuthenticationContext {

    private static final String USER_ATTRIBUTE_KEY = "com.galdatix.jira.git.authenticated.user.name";

    private final UserManager userManager;
    private final UserUtil userUtils;

    public JiraGitServerAuthenticationContext(UserManager userManager, UserUtil userUtils) {
        this.userManager = userManager;
        this.userUtils = userUtils;
    }

    /**
     * Returns null when no name is stored; otherwise returns whatever getUserByName gives for the
     * stored name.
     */
    public ApplicationUser getUser(HttpServletRequest request) {
        String userName = getAuthenticatedEntity(request);
        if(StringUtils.isEmpty(userName)) {
            return null;
        }
        return userUtils.getUserByName(userName);
    }

    public String getAuthenticatedEntity(HttpServletRequest request) {
        // getSession(false) means a check on a request without a session does not create one.
        HttpSession session = request.getSession(false);
        if (session == null) return null;
        Object value = session.getAttribute(USER_ATTRIBUTE_KEY);
        // Values that are not Strings are treated as if no one is authenticated.
        if(value != null && value instanceof String) {
            return value.toString();
        }
        return null;
    }

    public void setAuthenticatedEntity(HttpServletRequest request, String name) {
        // getSession() creates a session if needed and replaces any name stored earlier.
        request.getSession().setAttribute(USER_ATTRIBUTE_KEY, name);
    }
}
