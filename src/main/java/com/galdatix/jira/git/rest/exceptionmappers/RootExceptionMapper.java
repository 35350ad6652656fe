/*
 * Catches any Throwable not claimed by a more specific mapper and returns a 500 response with a
 * localized server-error title. The message is the exception's own text or, if that is null or
 * empty, a localized default advice, and the error is logged for administrators.
 */
package com.galdatix.jira.git.rest.exceptionmappers;

import com.galdatix.jira.git.rest.DefaultRestResponse;
import com.galdatix.jira.git.utils.I18nManager;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.apache.commons.lang.StringUtils;

@Provider
public class RootExceptionMapper implements ExceptionMapper<Throwable> {
    
    private final I18nManager i18nManager;

    public RootExceptionMapper(I18nManager i18nManager) {
        this.i18nManager = i18nManager;
    }

    public Response toResponse(Throwable ex) {
        String title = i18nManager.getText("bbb.gp.gitviewer.server-error.title");
        String message;
        if (StringUtils.isEmpty(ex.getMessage())) {
            message = i18nManager.getText("bbb.gp.gitviewer.server-error.default-advice");
        } else {
            message = ex.getMessage();
        }
        
        DefaultRestResponse response = new DefaultRestResponse(ex, title, message);
        LoggerHolder.logErrorForAdmin(ex);

        return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(response).build();
    }

}
