/*
 * Base for mappers that send the exception's own message as the error, using toString only when
 * the message is null, plus an optional advice text; the default status is 500.
 */
package com.galdatix.jira.git.rest.exceptionmappers;

import com.galdatix.jira.git.rest.DefaultRestResponse;

import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

public class MessageBasedExceptionMapper<T extends Throwable> extends AbstractExceptionMapper<T> {

    private static final Logger logger = Logger.getLogger(MessageBasedExceptionMapper.class);

    /**
     * Hook for subclasses; the default passes null to setAdvice.
     */
    protected String getAdvice(T ex) {
        return null;
    }

    @Override
    public Response toResponse(T ex) {
        DefaultRestResponse response = new DefaultRestResponse();
        response.setError(ex.getMessage() == null ? ex.toString() : ex.getMessage());
        response.setAdvice(getAdvice(ex));
        response.setSuccess(false);


        logger.error("Rest API has thrown exception.", ex);

        return Response.status(getStatus(ex))
                .entity(response)
                .build();
    }

    @Override
    protected Response.Status getStatus(T ex) {
        return Response.Status.INTERNAL_SERVER_ERROR;
    }

}
