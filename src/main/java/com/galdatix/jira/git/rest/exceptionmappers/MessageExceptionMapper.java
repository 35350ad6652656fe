/*
 * Maps any Throwable not matched by a closer-typed mapper, such as an Error, to HTTP 500 with its
 * message as the error.
 */
package com.galdatix.jira.git.rest.exceptionmappers;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

@Provider
public class MessageExceptionMapper extends MessageBasedExceptionMapper<Throwable> {
    @Override
    protected Response.Status getStatus(Throwable ex) {
        return Response.Status.INTERNAL_SERVER_ERROR;
    }
}
