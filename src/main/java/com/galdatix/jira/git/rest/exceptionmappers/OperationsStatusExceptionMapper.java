/*
 * Maps an OperationsStatusException to HTTP 500 with a plain map body instead of
 * DefaultRestResponse. The body carries the message, the toString, the exception's own status
 * value and success false.
 */
package com.galdatix.jira.git.rest.exceptionmappers;

import com.galdatix.jira.git.exception.OperationsStatusException;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

import org.apache.log4j.Logger;

@Provider
public class OperationsStatusExceptionMapper extends AbstractExceptionMapper<OperationsStatusException> {

	private static final Logger logger = Logger.getLogger(OperationsStatusExceptionMapper.class);
	
	@Override
	public Response toResponse(final OperationsStatusException ex) {
		// These four keys form the whole body; a null message stays null here rather than being
		// replaced by toString.
		Map<String, Object> response = new HashMap<String, Object>();
        response.put("message", ex.getMessage());
        response.put("exception", ex.toString());
        response.put("status", ex.getStatus());
        response.put("success", false);

        logger.error("Rest API has thrown exception.", ex);

        return Response.status(getStatus(ex))
                .entity(response)
                .build();
	}
	
	@Override
	protected Response.Status getStatus(OperationsStatusException ex) {
		// The status is 500 whatever ex.getStatus() holds; that value only travels in the body.
		return Response.Status.INTERNAL_SERVER_ERROR;
	}
}
