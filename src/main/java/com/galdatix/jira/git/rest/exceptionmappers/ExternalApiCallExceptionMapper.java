/*
 * Maps an ExternalApiCallException to HTTP 400, reading the exception message as JSON returned by
 * the external service. A Gson type adapter parses its "message" and "error" fields, each a string
 * or an array of strings, into an ExternalError. toResponse then joins them, messages first, one
 * per line, into the response error. When the message does not parse, the exception's toString is
 * sent instead.
 */
package com.galdatix.jira.git.rest.exceptionmappers;

import com.google.common.annotations.VisibleForTesting;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.galdatix.jira.git.compatibility.CompatibilityRateLimitingLogger;
import com.galdatix.jira.git.exception.ExternalApiCallException;
import com.galdatix.jira.git.rest.DefaultRestResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

import org.apache.commons.lang3.StringUtils;

@Provider
public class ExternalApiCallExceptionMapper extends MessageBasedExceptionMapper<ExternalApiCallException> {
	
	@VisibleForTesting
	protected static final class ExternalError {
		
		/**
		 * Both lists start empty, so the adapter's write side and extractErrors can read them
		 * without null checks.
		 */
		public List<String> errors = new ArrayList<String>();

        public List<String> messages = new ArrayList<String>();

		@Override
		public String toString() {
			return "ExternalError{" +
					"errors=" + errors +
					", messages=" + messages +
					'}';
		}
	}

    private static class ExternalErrorAdapter extends TypeAdapter<ExternalError> {

        @Override
        public void write(final JsonWriter out, final ExternalError o) throws IOException {
            out.beginObject();
            out.name("error").value(o.errors.isEmpty() ? null : o.errors.get(0));
            out.name("message").value(o.messages.isEmpty() ? null : o.messages.get(0));
            out.endObject();
        }

        @Override
        public ExternalError read(final JsonReader in) throws IOException {
            final ExternalError res = new ExternalError();
            // Expects a JSON object; unknown fields are skipped, and a repeated key appends to the
            // same list.
            in.beginObject();
            while(in.hasNext()) {
                switch (in.nextName()) {
                    case "message": parseMessagesIntoList(in, res.messages);
                        break;
                    case "error": parseMessagesIntoList(in, res.errors);
                        break;
                    default: in.skipValue();
                        break;
                }
            }
            in.endObject();
            return res;
        }
    }

    /**
     * Appends one string, or every element of an array in order; a number is also accepted because
     * JsonReader.nextString returns it as text.
     */
    private static void parseMessagesIntoList(final JsonReader in, final List<String> messages) throws IOException {
        if (in.peek() == JsonToken.BEGIN_ARRAY) {
            in.beginArray();
            while(in.hasNext()) {
                messages.add(in.nextString());
            }
            in.endArray();
        } else {
            messages.add(in.nextString());
        }
    }

	/**
	 * Hides the inherited static logger field, so the call in toResponse uses this instance.
	 */
	private CompatibilityRateLimitingLogger logger = new CompatibilityRateLimitingLogger(ExternalApiCallExceptionMapper.class);
	
	@Override
	protected Response.Status getStatus(ExternalApiCallException ex) {
		return Response.Status.BAD_REQUEST;
	}

	@Override
	public Response toResponse(final ExternalApiCallException ex) {
		// Example: a message of {"message":["x","y"],"error":"a"} gives messages [x, y] and errors
		// [a], so the error becomes x, y and a on three lines.
		ExternalError externalError = getErrorText(ex);
		String errorMsg = extractErrors(externalError);
		
		DefaultRestResponse response = new DefaultRestResponse();
		response.setError(errorMsg != null ? errorMsg : ex.toString());
		response.setSuccess(false);

		logger.error("Rest API has thrown exception.", ex);
		
		return Response.status(getStatus(ex))
				.entity(response)
				.build();
	}
	
	private ExternalError getErrorText(ExternalApiCallException ex) {
		String exceptionMessage = ex.getMessage();
		return parseError(exceptionMessage);
	}

	@VisibleForTesting
	protected ExternalError parseError(String json) {
		GsonBuilder gsonBuilder = new GsonBuilder();
        // nullSafe lets a JSON null yield a null ExternalError, which extractErrors treats as
        // unparsed.
        gsonBuilder.registerTypeAdapter(ExternalError.class, new ExternalErrorAdapter().nullSafe());
		Gson instance = gsonBuilder.create();
		
		ExternalError errorMsg;
		try {
			// Gson returns null for a null input string; malformed JSON raises
			// JsonSyntaxException, mapped below to null so toResponse falls back to ex.toString().
			errorMsg = instance.fromJson(json, ExternalError.class);
		} catch (JsonSyntaxException e) {
			return null;
		}
		return errorMsg;
	}
	

	private String extractErrors(ExternalError externalError) {
		if(externalError == null) return null;
		Collection<String> messages = new ArrayList<String>();
		messages.addAll(externalError.messages);
		messages.addAll(externalError.errors);
		return StringUtils.join(messages, "\n");
	}
}
