/*
 * Catch-all mapping any Exception without a closer-typed mapper to HTTP 500 with the base class's
 * failed-response body.
 */
package com.galdatix.jira.git.rest.exceptionmappers;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

@Provider
public class ExceptionMapper extends AbstractExceptionMapper<Exception> {

    @Override
    protected Response.Status getStatus(Exception ex) {
        return Response.Status.INTERNAL_SERVER_ERROR;
    }

}
