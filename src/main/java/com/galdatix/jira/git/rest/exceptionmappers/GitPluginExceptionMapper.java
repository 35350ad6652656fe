/*
 * Turns a GitPluginException thrown by a REST resource into an HTTP response whose status comes
 * from the exception, titled with the exception's message and carrying its advice or, when the
 * advice is missing, a localized generic text; every mapped exception is also logged for
 * administrators.
 */
package com.galdatix.jira.git.rest.exceptionmappers;

import com.galdatix.jira.git.exception.GitPluginException;
import com.galdatix.jira.git.rest.DefaultRestResponse;
import com.galdatix.jira.git.utils.I18nManager;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.apache.commons.lang3.StringUtils;

@Provider
public class GitPluginExceptionMapper implements ExceptionMapper<GitPluginException> {

    public static final String ANY_NOT_NULL_ADVICE = "git.error.operation";

    private final I18nManager i18nManager;

    public GitPluginExceptionMapper(I18nManager i18nManager) {
        this.i18nManager = i18nManager;
    }

    public Response toResponse(GitPluginException ex) {
        String title = ex.getMessage();

        String message;
        // Empty covers both null and "", so either one falls back to the localized generic
        // operation text.
        if (StringUtils.isEmpty(ex.getAdvice())) {
            message = i18nManager.getText(ANY_NOT_NULL_ADVICE);
        } else {
            message = ex.getAdvice();
        }

        DefaultRestResponse response = new DefaultRestResponse(ex, title, message);

        LoggerHolder.logErrorForAdmin(ex);

        return Response.status(ex.getStatus()).entity(response).build();
    }

}
