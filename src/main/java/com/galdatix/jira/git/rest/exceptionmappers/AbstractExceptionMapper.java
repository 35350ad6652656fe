/*
 * Turns an exception thrown by a REST resource into a failed DefaultRestResponse whose error is
 * the exception's toString, logs it, and sends it with the status each subclass picks.
 */
package com.galdatix.jira.git.rest.exceptionmappers;

import com.galdatix.jira.git.rest.DefaultRestResponse;

import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

public abstract class AbstractExceptionMapper<T extends Throwable> implements javax.ws.rs.ext.ExceptionMapper<T> {

    protected static final Logger logger = Logger.getLogger(AbstractExceptionMapper.class);

    /**
     * Called for each response, so a subclass may choose the HTTP status from the exception it
     * receives.
     */
    protected abstract Response.Status getStatus(T ex);

    @Override
    public Response toResponse(T ex) {
        DefaultRestResponse response = new DefaultRestResponse();
        response.setError(ex.toString());
        response.setSuccess(false);

        logger.error("Rest API has thrown exception.", ex);

        return Response.status(getStatus(ex))
                .entity(response)
                .build();
    }
}
