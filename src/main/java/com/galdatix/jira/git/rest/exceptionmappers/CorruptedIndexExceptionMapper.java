/*
 * Maps a corrupted-index exception to HTTP 500 with a failed DefaultRestResponse whose error is
 * the exception's toString, the same body the base class builds.
 */
package com.galdatix.jira.git.rest.exceptionmappers;

import com.galdatix.jira.git.compatibility.CompatibilityRateLimitingLogger;
import com.galdatix.jira.git.exception.internal.CorruptedIndexException;
import com.galdatix.jira.git.rest.DefaultRestResponse;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

@Provider
public class CorruptedIndexExceptionMapper extends AbstractExceptionMapper<CorruptedIndexException> {

    /**
     * Hides the inherited static logger field, so the logging call in toResponse below goes to
     * this CompatibilityRateLimitingLogger.
     */
    private CompatibilityRateLimitingLogger logger = new CompatibilityRateLimitingLogger(CorruptedIndexExceptionMapper.class);

    @Override
    protected Response.Status getStatus(CorruptedIndexException ex) {
        return Response.Status.INTERNAL_SERVER_ERROR;
    }

    @Override
    public Response toResponse(CorruptedIndexException ex) {
        DefaultRestResponse response = new DefaultRestResponse();
        response.setError(ex.toString());
        response.setSuccess(false);

        logger.error("Rest API has thrown exception.", ex);

        return Response.status(getStatus(ex))
                .entity(response)
                .build();
    }


}
