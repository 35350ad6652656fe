/*
 * Maps requests under the base URL's /git/ path onto the git servlet path and forwards them inside
 * the container with the same request and response. The repository part is whatever follows a
 * prefix built from WebResourceUrlProvider's base URL.
 */
package com.galdatix.jira.git.server;

import com.atlassian.plugin.webresource.WebResourceUrlProvider;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class ForwardFilter implements Filter {

    private static String SERVLET_URI = "/plugins/servlet/jira-git/";

    private final WebResourceUrlProvider webResourceUrlProvider;

    public ForwardFilter(WebResourceUrlProvider webResourceUrlProvider) {
        this.webResourceUrlProvider = webResourceUrlProvider;
    }

    @Override
    public void init(FilterConfig fc) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest)servletRequest;
        HttpServletResponse response = (HttpServletResponse)servletResponse;

        // Forward the request to the git servlet
        String requestURI = request.getRequestURI();
        // With base URL "/jira" and URI "/jira/git/repo.git/info/refs", repoName is
        // "repo.git/info/refs" and newURI is "/plugins/servlet/jira-git/repo.git/info/refs".
        String repoName = getRepoName(requestURI);
        String newURI = String.format("%s%s", SERVLET_URI, repoName);
        request.getRequestDispatcher(newURI).forward(request, response);
    }

    @Override
    public void destroy() {

    }

    private String getRepoName(String requestURI) {
        String contextPath = webResourceUrlProvider.getBaseUrl();
        String prefix = String.format("%s/git/", contextPath);
        // removeStart returns the URI unchanged when it does not begin with the prefix, so the
        // whole URI is then appended to the servlet path.
        return StringUtils.removeStart(requestURI, prefix);
    }

}
