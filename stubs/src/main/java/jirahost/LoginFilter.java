// Stand-in for Jira's login (Seraph): sets the current user of a request from HTTP Basic credentials or the session,
// and, as Jira's request filters do, the request's context path as the base URL of its Velocity request context.
package jirahost;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import com.atlassian.jira.security.StubJiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.StubUserManager;
import com.atlassian.jira.util.velocity.StubVelocityRequestContextFactory;

/** {@code os_username}/{@code os_password} parameters log in for the session; Basic credentials for one request. */
public class LoginFilter implements Filter {

    private static final String SESSION_USER = "jirahost.user";

    private final StubUserManager users;
    private final StubJiraAuthenticationContext authenticationContext;

    public LoginFilter(StubUserManager users, StubJiraAuthenticationContext authenticationContext) {
        this.users = users;
        this.authenticationContext = authenticationContext;
    }

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        ApplicationUser user = null;
        String authorization = request.getHeader("Authorization");
        if (authorization != null && authorization.startsWith("Basic ")) {
            String credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = credentials.indexOf(':');
            // Basic credentials that fail to authenticate leave the request anonymous here,
            // whereas Jira answers such a request with 401.
            if (colon > 0) {
                user = users.authenticate(credentials.substring(0, colon), credentials.substring(colon + 1));
            }
        } else if (request.getParameter("os_username") != null) {
            user = users.authenticate(request.getParameter("os_username"), request.getParameter("os_password"));
            if (user != null) {
                request.getSession().setAttribute(SESSION_USER, user.getUsername());
            }
        } else if (request.getSession(false) != null && request.getSession(false).getAttribute(SESSION_USER) != null) {
            user = users.getUserByName((String) request.getSession(false).getAttribute(SESSION_USER));
        }
        authenticationContext.setLoggedInUser(user);
        StubVelocityRequestContextFactory.setRequestContextPath(request.getContextPath());
        try {
            chain.doFilter(request, response);
        } finally {
            authenticationContext.setLoggedInUser(null);
            StubVelocityRequestContextFactory.setRequestContextPath(null);
        }
    }

    @Override
    public void destroy() {
    }
}
