/*
 * Base unchecked exception for the plugin, pairing a message with localized advice and an HTTP
 * status that defaults to 400 Bad Request. Subclasses change behaviour by overriding getMessage,
 * getAdviceKey or getStatus, and every getText overload resolves keys through the Jira I18nHelper.
 * getAdvice turns the advice key into text only when called, so the key chosen by a subclass
 * decides what the caller sees.
 */
package com.galdatix.jira.git.exception;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.util.I18nHelper;

import javax.annotation.Nonnull;
import javax.ws.rs.core.Response;

public abstract class GitPluginException extends RuntimeException {

    public GitPluginException() {
        super();
    }

    public GitPluginException(Throwable e) {
        super(e);
    }

    public GitPluginException(String message) {
        super(message);
    }

    public GitPluginException(String message, Throwable cause) {
        super(message, cause);
    }

    @Override
    public String getMessage() {
        return super.getMessage();
    }

    @Nonnull
    public String getAdvice() {
        // Unless a subclass overrides getAdviceKey, this resolves the generic operation-error key.
        return getText(getAdviceKey());
    }

    @Nonnull
    protected String getAdviceKey() {
        return "git.error.operation";
    }

    protected String getText(String key, String value) {
        I18nHelper i18nHelper = getI18nHelper();
        return i18nHelper.getText(key, value);
    }

    protected String getText(String key, String v1, String v2) {
        I18nHelper i18nHelper = getI18nHelper();
        return i18nHelper.getText(key, v1, v2);
    }

    protected String getText(String key) {
        I18nHelper i18nHelper = getI18nHelper();
        return i18nHelper.getText(key);
    }

    private I18nHelper getI18nHelper() {
        // Fetched anew on each call from the Jira authentication context, so text uses the
        // language of the user at the time of the call, not at construction.
        return ComponentAccessor.getJiraAuthenticationContext().getI18nHelper();
    }

    public Response.Status getStatus() {
        return Response.Status.BAD_REQUEST;
    }

}
