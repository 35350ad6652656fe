/*
 * Servlet filter that lets requests through only while LicensingUtils reports the add-on as
 * licensed. doFilter either passes the request down the chain or ends it with a plain-text 404
 * reply built by respond404hNotFound. Requests made while unlicensed therefore never reach the
 * chain.
 */
package com.galdatix.jira.git.rest;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.galdatix.jira.git.licensing.LicensingUtils;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LicenseValidationFilter implements Filter {

    /**
     * Fixed English prefix; the trailing space separates it from the localized status text
     * appended after it.
     */
    private static final String REST_API_IS_TURNED_OFF_ERROR_MSG = "Git integration add-on REST API is turned off. ";

    private final PluginLicenseManager licenseManager;

    private final JiraAuthenticationContext jiraAuthenticationContext;

    public LicenseValidationFilter(PluginLicenseManager licenseManager, JiraAuthenticationContext jiraAuthenticationContext) {
        this.licenseManager = licenseManager;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        // do nothing
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;

        if(!LicensingUtils.isLicensed(licenseManager)) {
            respond404hNotFound(response);
        } else {
            filterChain.doFilter(servletRequest, servletResponse);
        }
    }

    @Override
    public void destroy() {
        // do nothing
    }

    /**
     * The reply body is this prefix followed by the current user's translation of the key that
     * LicensingUtils.getStatus returns. It is written as UTF-8 bytes and flushed, so the response
     * is committed at once.
     */
    private void respond404hNotFound(HttpServletResponse response) throws IOException {
        I18nHelper i18nHelper = jiraAuthenticationContext.getI18nHelper();

        String error = REST_API_IS_TURNED_OFF_ERROR_MSG + i18nHelper.getText(LicensingUtils.getStatus(licenseManager));

        response.setStatus(HttpServletResponse.SC_NOT_FOUND);
        response.setHeader("Content-Type", "text/plain");
        response.getOutputStream().write(error.getBytes("UTF-8"));
        response.flushBuffer();
    }
}
