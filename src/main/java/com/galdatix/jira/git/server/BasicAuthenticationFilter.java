/*
 * Guards git HTTP requests with HTTP Basic authentication and remembers the user in the session.
 * doFilter first sets a request attribute, then reads the credentials with getBasicAuthCredentials
 * and answers missing or malformed ones with a 401 challenge. If the session already holds the
 * same name, the request passes without a password check. Otherwise UserManager.authenticate
 * decides, and on success the name is stored through JiraGitServerAuthenticationContext before the
 * chain continues. GitClientValidationFilter also calls getBasicAuthCredentials.
 */
package com.galdatix.jira.git.server;

import com.atlassian.sal.api.user.UserManager;
import com.galdatix.jira.git.gitmanager.SingleGitManagerImpl;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class BasicAuthenticationFilter implements Filter {

    /**
     * Request attribute key that ensureSeraphForwardsRequest sets to TRUE.
     */
    private static final String SERAPH_ALREADY_FILTERED = "os_securityfilter_already_filtered";
    private static final String USER_AUTHENTICATION_ERROR_MSG = "User failed to authenticate";
    private static final String BASIC_REALM = "Jira Git Integration plugin";

    /**
     * Name and password pair, built only by getBasicAuthCredentials once both parts are non-empty.
     */
    static class UserAndPassword {
        private final String name;
        private final String password;

        private UserAndPassword(String name, String password) {
            this.name = name;
            this.password = password;
        }

        public String getName() {
            return name;
        }

        public String getPassword() {
            return password;
        }
    }

    private static Logger log = Logger.getLogger(SingleGitManagerImpl.class);

    private final UserManager userManager;
    private final JiraGitServerAuthenticationContext jiraGitServerAuthenticationContext;

    public BasicAuthenticationFilter(UserManager userManager, JiraGitServerAuthenticationContext jiraGitServerAuthenticationContext) {
        this.userManager = userManager;
        this.jiraGitServerAuthenticationContext = jiraGitServerAuthenticationContext;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain) throws IOException, ServletException {
        // Runs before the casts and before any challenge, so the attribute is set on every request
        // this filter sees, rejected ones included.
        ensureSeraphForwardsRequest(servletRequest);
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;

        UserAndPassword credentials = getBasicAuthCredentials(request);
        if(credentials == null) {
            log.debug("No basic auth credentials found in request, responding with authentication challenge");
            respondWithChallenge(response);
            return;
        }
        else if(isAuthenticated(request, credentials)) {
            log.debug(String.format("User '%s' is already authenticated", credentials.getName()));
        }
        else if(userManager.authenticate(credentials.getName(), credentials.getPassword())) {
            log.debug(String.format("User '%s' authenticated successfully", credentials.getName()));
            // Storing the name creates a session if there is none, so later requests on that
            // session take the already-authenticated branch above.
            jiraGitServerAuthenticationContext.setAuthenticatedEntity(request, credentials.getName());
        }
        else {
            log.info(String.format("User '%s' failed authentication",credentials.getName()));
            respondWithChallenge(response);
            return;
        }
        // Reached only from the two success branches; both failure branches return after writing
        // the challenge.
        chain.doFilter(request,response);
    }


    /**
     * Returns null when the header is absent or not Basic, or when the decoded token has no colon
     * or an empty name or password around its first colon, so "alice:" gives null, while
     * "alice:se:cret" gives name alice and password se:cret.
     */
    static UserAndPassword getBasicAuthCredentials(HttpServletRequest request) {
        UserAndPassword credentials = null;
        String header = request.getHeader("Authorization");
        if (header != null && header.startsWith("Basic")) {
            // Index 6 skips the five letters of "Basic" and the separator character after them.
            String base64Token = header.substring(6);
            // new String(byte[]) uses the platform default charset for the decoded bytes.
            String token = new String(Base64.decodeBase64(base64Token.getBytes()));
            int colon = token.indexOf(':');
            // colon > 0 rejects an empty name and colon < length - 1 rejects an empty password:
            // ":pw" has colon 0 and gives null, while "bob:pw" has colon 3 and length 6, so it
            // passes.
            if(colon > 0 && colon < token.length() - 1) {
                credentials = new UserAndPassword(token.substring(0, colon), token.substring(colon + 1));
            }
        }
        return credentials;
    }

    private boolean isAuthenticated(HttpServletRequest request, UserAndPassword credentials) {
        String authenticatedEntity = jiraGitServerAuthenticationContext.getAuthenticatedEntity(request);
        // A blank session value never matches, so the caller falls through to a real password
        // check.
        return !StringUtils.isBlank(authenticatedEntity) && authenticatedEntity.equals(credentials.getName());
    }

    protected void respondWithChallenge(HttpServletResponse response) throws IOException {
        // The 401 status and WWW-Authenticate header prompt the git client to send Basic
        // credentials; flushing the plain-text body commits the response.
        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        response.setHeader("WWW-Authenticate", "BASIC realm=\"" + BASIC_REALM + "\"");
        response.setHeader("Content-Type", "text/plain");
        response.getOutputStream().write(USER_AUTHENTICATION_ERROR_MSG.getBytes("UTF-8"));
        response.flushBuffer();
    }

    @Override
    public void destroy() {
    }

    private void ensureSeraphForwardsRequest(ServletRequest req) {
        // Always Boolean.TRUE; nothing here ever clears the attribute.
        req.setAttribute(SERAPH_ALREADY_FILTERED, Boolean.TRUE);
    }

}
