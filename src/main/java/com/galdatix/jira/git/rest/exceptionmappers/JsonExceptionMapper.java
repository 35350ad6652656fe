/*
 * Maps Jackson parse and binding failures from request bodies to 400 responses with a fixed title.
 * A binding failure that carries a field path gets a message naming that field and, when the field
 * is declared as an enum, listing its constants; any other failure gets the title alone.
 */
package com.galdatix.jira.git.rest.exceptionmappers;

import com.google.common.base.Joiner;
import com.galdatix.jira.git.rest.DefaultRestResponse;

import java.util.List;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.JsonMappingException;

@Provider
public class JsonExceptionMapper implements ExceptionMapper<JsonProcessingException> {

    @Override
    public Response toResponse(JsonProcessingException ex) {
        // Overloads are chosen at compile time, so this runtime type check is what routes mapping
        // errors to the field-aware handler.
        if (ex instanceof JsonMappingException) {
            return handleEx((JsonMappingException)ex);
        } else {
            return handleEx(ex);
        }
    }

    private Response handleEx(JsonProcessingException ex) {
        DefaultRestResponse response = new DefaultRestResponse();
        response.setTitle("Error parsing json");
        response.setSuccess(false);
        return Response.status(Response.Status.BAD_REQUEST).entity(response).build();
    }

    private Response handleEx(JsonProcessingException ex, String message) {
        DefaultRestResponse response = new DefaultRestResponse();
        response.setTitle("Error parsing json");
        response.setMessage(message);
        response.setSuccess(false);
        return Response.status(Response.Status.BAD_REQUEST).entity(response).build();
    }

    private Response handleEx(JsonMappingException ex) {
        List<JsonMappingException.Reference> path = ex.getPath();
        if (null!=path && !path.isEmpty()) {
            JsonMappingException.Reference reference = path.iterator().next();
            String fieldName = reference.getFieldName();
            Class<?> requestCls = reference.getFrom().getClass();
            String message = "Bad value for \"" + fieldName+"\" field.";
            try {
                // getDeclaredField sees only fields declared on the class of the object being
                // filled, so an inherited field throws NoSuchFieldException, which is swallowed
                // and leaves the message without allowed values.
                Class<?> enumType = requestCls.getDeclaredField(reference.getFieldName()).getType();
                if (enumType.isEnum()) {
                    // For a field declared as an enum with constants A and B, the message becomes:
                    // Bad value for "kind" field. Allowed values: A, B
                    String allowedValues = Joiner.on(", ").join(enumType.getEnumConstants());
                    if (!StringUtils.isEmpty(allowedValues)) {
                        message = message + " Allowed values: "+allowedValues;
                    }
                }
            }catch (NoSuchFieldException noSuchFieldEx) {
            }

            return handleEx(ex, message);
        }

        // The cast selects the one-argument general handler; without it this call would resolve to
        // this same method again.
        return handleEx((JsonProcessingException) ex);
    }
}
