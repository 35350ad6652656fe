/*
 * Rejects git clients older than 2.1 on requests whose Basic auth name matches the name stored in
 * the session, and emails each such user once about upgrading. For a matching request,
 * validateUserAgent writes a 400 response for an old version, which commits it. doFilter uses
 * isCommitted to choose between notifying the user and continuing the chain. A flag in user
 * settings, set only after a successful send, keeps the email to one per user. Requests without a
 * matching session name end here without calling the chain or writing a response.
 */
package com.galdatix.jira.git.server;

import com.atlassian.jira.user.ApplicationUser;
import com.google.common.primitives.Ints;
import com.galdatix.jira.git.users.settings.SettingsKey;
import com.galdatix.jira.git.users.settings.UserSettingsManager;
import com.galdatix.jira.git.utils.JiraEmailUtils;
import com.galdatix.jira.git.utils.UrlManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class GitClientValidationFilter implements Filter {

    private static Logger log = Logger.getLogger(GitClientValidationFilter.class);

    /**
     * Response body sent to clients whose parsed version is below 2.1.
     */
    private static final String ERROR_MESSAGE = "Unsupported Git client. Please upgrade your git to 2.1.0+";

    private final JiraGitServerAuthenticationContext jiraGitServerAuthenticationContext;
    private final UserSettingsManager userSettingsManager;
    private final JiraEmailUtils emailUtils;
    private final UrlManager urlManager;

    public GitClientValidationFilter(JiraGitServerAuthenticationContext jiraGitServerAuthenticationContext,
                                     UserSettingsManager userSettingsManager,
                                     JiraEmailUtils emailUtils,
                                     UrlManager urlManager) {
        this.jiraGitServerAuthenticationContext = jiraGitServerAuthenticationContext;
        this.userSettingsManager = userSettingsManager;
        this.emailUtils = emailUtils;
        this.urlManager = urlManager;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;

        BasicAuthenticationFilter.UserAndPassword credentials = BasicAuthenticationFilter.getBasicAuthCredentials(request);
        String authenticatedEntity = jiraGitServerAuthenticationContext.getAuthenticatedEntity(request);
        // Same name check as BasicAuthenticationFilter.isAuthenticated, so it relies on the
        // session name that filter stored.
        if (!StringUtils.isBlank(authenticatedEntity) && authenticatedEntity.equals(credentials.getName())) {
            String userAgent = request.getHeader("User-Agent");
            validateUserAgent(userAgent, response);

            // validateUserAgent flushes its error body, which commits the response; that is how
            // the old-client result reaches this check.
            if (response.isCommitted()) {
                notifyUserIfNeed(request);
            } else {
                filterChain.doFilter(servletRequest, servletResponse);
            }
        }
    }

    @Override
    public void destroy() {

    }

    private void validateUserAgent(String userAgent, HttpServletResponse response) throws IOException {
        // A missing User-Agent, or one not starting with "git/", passes without any version check.
        if (null != userAgent && userAgent.startsWith("git/")) {
            try {
                int[] version = parseVersion(userAgent.substring(4));
                // "git/1.9.5" parses to [1,9,5] and is rejected; "git/2.0.1" is rejected;
                // "git/2.1.0" passes; "git/2" pads to [2,0,0] and is rejected.
                if (version[0] < 2 || (version[0] == 2 && version[1] < 1)) {
                    response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                    response.setHeader("Content-Type", "text/plain");
                    response.getOutputStream().write(ERROR_MESSAGE.getBytes("UTF-8"));
                    response.flushBuffer();
                }
            } catch (NumberFormatException nfe) {
                // Unparsable version: let the client through
            }
        }
    }

    private int[] parseVersion(String version) {
        List<Integer> ints = new LinkedList<>();
        // Group 1 is a digit run, group 2 an optional dot, and group 3 the rest. The loop keeps
        // taking numbers while a dot follows. For "2.17.1.windows.2" it takes 2, 17 and 1, then
        // "windows.2" fails to match, giving [2,17,1].
        Matcher m = Pattern.compile("([0-9]+)(\\.?)(.*)").matcher("");
        String rest = version;
        while (m.reset(rest).matches()) {
            String i = m.group(1);
            ints.add(Integer.parseInt(i));
            String dot = m.group(2);
            rest = m.group(3);
            // A number not followed by a dot ends parsing, so "2.39.2 (x)" stops after 2 and
            // yields [2,39,2].
            if (!".".equals(dot)) {
                break;
            }
        }

        // Padding ensures that version[0] and version[1] exist. Text with no leading digits
        // becomes [0,0,0] and is treated as an old client.
        while(ints.size() < 3) {
            ints.add(0);
        }

        return Ints.toArray(ints);
    }

    private void notifyUserIfNeed(HttpServletRequest request) {
        ApplicationUser user = jiraGitServerAuthenticationContext.getUser(request);
        Boolean sent = (Boolean) userSettingsManager.getSettings(user, SettingsKey.USER_RECEIVED_OLD_GIT_NOTIFICATION);
        if (sent) {
            return;
        }

        Map<String, Object> context = new HashMap<>();
        context.put("username", user.getDisplayName());
        context.put("baseUrl", urlManager.getJiraFullUrl());

        try {
            emailUtils.sendMail(user,
                    "templates/plugins/git/email/git-old-client-title.vm",
                    "templates/plugins/git/email/git-old-client.vm",
                    context,
                    null);
            // Set only after sendMail returns, so if sending fails the flag stays unset and a
            // later old-client request tries again.
            userSettingsManager.setSettings(user, SettingsKey.USER_RECEIVED_OLD_GIT_NOTIFICATION, true);
        } catch (Exception ex) {
            // Failures are logged, not rethrown, so the 400 response already sent stands.
            log.error("Can't send notification about git cli upgrade to " + user.getEmailAddress(), ex);
        }
    }
}
