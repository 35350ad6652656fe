// Stand-in for Jira's JiraWebActionSupport: the webwork 1.4 action base with the current user, texts, redirects.
package com.atlassian.jira.web.action;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.StubI18nHelper;

import java.io.IOException;
import java.util.Locale;
import java.util.MissingResourceException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import webwork.action.ActionSupport;
import webwork.action.CommandDriven;
import webwork.action.ServletActionContext;

/**
 * The host creates the action, sets the request parameters on it and calls execute(). The HTTP
 * request is the one in webwork's ServletActionContext when the action is made, or the one the
 * host gives to {@link #setHttpRequest}. The current user and texts come from the host's
 * JiraAuthenticationContext (through ComponentAccessor).
 */
public class JiraWebActionSupport extends ActionSupport implements I18nHelper, CommandDriven {

    public static final String PERMISSION_VIOLATION_RESULT = "permissionviolation";

    protected HttpServletRequest request;
    private HttpServletResponse response;
    private String redirectUrl;

    public JiraWebActionSupport() {
        try {
            this.request = ServletActionContext.getRequest();
        } catch (RuntimeException e) {
            this.request = null;
        }
    }

    public void setHttpRequest(HttpServletRequest request) {
        this.request = request;
    }

    public HttpServletRequest getHttpRequest() {
        return request;
    }

    public void setHttpResponse(HttpServletResponse response) {
        this.response = response;
    }

    protected HttpServletResponse getHttpResponse() {
        if (response != null) {
            return response;
        }
        try {
            return ServletActionContext.getResponse();
        } catch (RuntimeException e) {
            return null;
        }
    }

    protected JiraAuthenticationContext getJiraAuthenticationContext() {
        return ComponentAccessor.getJiraAuthenticationContext();
    }

    public ApplicationUser getLoggedInUser() {
        JiraAuthenticationContext context = getJiraAuthenticationContext();
        return context == null ? null : context.getLoggedInUser();
    }

    public ApplicationUser getLoggedInApplicationUser() {
        return getLoggedInUser();
    }

    public I18nHelper getI18nHelper() {
        JiraAuthenticationContext context = getJiraAuthenticationContext();
        I18nHelper helper = context == null ? null : context.getI18nHelper();
        return helper == null ? new StubI18nHelper() : helper;
    }

    public DateTimeFormatter getDateTimeFormatter() {
        DateTimeFormatter formatter = ComponentAccessor.getComponent(DateTimeFormatter.class);
        if (formatter == null) {
            DateTimeFormatterFactory factory = ComponentAccessor.getComponent(DateTimeFormatterFactory.class);
            formatter = factory == null ? null : factory.formatter();
        }
        return formatter == null ? null : formatter.forLoggedInUser();
    }

    /**
     * With errors gives ERROR. Otherwise sends the browser to the URL (a relative URL is taken
     * relative to the action's own URL) and gives NONE; the URL stays readable with
     * {@link #getRedirectUrl()}.
     */
    public String getRedirect(String url) {
        if (invalidInput()) {
            return ERROR;
        }
        redirectUrl = url;
        HttpServletResponse httpResponse = getHttpResponse();
        if (httpResponse != null && !httpResponse.isCommitted()) {
            try {
                String target = url;
                if (url.startsWith("/") && request != null && request.getContextPath() != null) {
                    target = request.getContextPath() + url;
                }
                httpResponse.sendRedirect(target);
            } catch (IOException e) {
                log.error("Can't redirect to " + url, e);
            }
        }
        return NONE;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    @Override
    public Locale getLocale() {
        return getI18nHelper().getLocale();
    }

    @Override
    public String getText(String key) {
        String text = getI18nHelper().getText(key);
        try {
            // a key the add-on's texts lack, such as a conversion error's, falls back to webwork's own texts
            return key.equals(text) ? super.getText(key) : text;
        } catch (MissingResourceException e) {
            return text;
        }
    }

    @Override
    public String getText(String key, String value1) {
        return getI18nHelper().getText(key, value1);
    }

    @Override
    public String getText(String key, String value1, String value2) {
        return getI18nHelper().getText(key, value1, value2);
    }

    @Override
    public String getText(String key, String value1, String value2, String value3) {
        return getI18nHelper().getText(key, value1, value2, value3);
    }

    @Override
    public String getText(String key, Object parameters) {
        return getI18nHelper().getText(key, parameters);
    }

    @Override
    public String getText(String key, Object... parameters) {
        return getI18nHelper().getText(key, parameters);
    }
}
