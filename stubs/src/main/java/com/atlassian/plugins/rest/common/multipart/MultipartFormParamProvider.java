// Stand-in for the REST module's multipart support: a Jersey 1 provider that fills @MultipartFormParam parameters (FilePart or List<FilePart>) from a multipart/form-data request.
package com.atlassian.plugins.rest.common.multipart;

import com.sun.jersey.api.core.HttpContext;
import com.sun.jersey.api.model.Parameter;
import com.sun.jersey.core.spi.component.ComponentContext;
import com.sun.jersey.core.spi.component.ComponentScope;
import com.sun.jersey.multipart.FormDataBodyPart;
import com.sun.jersey.multipart.FormDataMultiPart;
import com.sun.jersey.server.impl.inject.AbstractHttpContextInjectable;
import com.sun.jersey.spi.inject.Injectable;
import com.sun.jersey.spi.inject.InjectableProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.Provider;

@Provider
public class MultipartFormParamProvider implements InjectableProvider<MultipartFormParam, Parameter> {
    private static final String PARTS = MultipartFormParamProvider.class.getName() + ".parts";

    public MultipartFormParamProvider() {
    }

    @Override
    public ComponentScope getScope() {
        return ComponentScope.PerRequest;
    }

    @Override
    public Injectable<?> getInjectable(ComponentContext componentContext, final MultipartFormParam annotation, Parameter parameter) {
        final boolean list = List.class.isAssignableFrom(parameter.getParameterClass());
        if (!list && !FilePart.class.isAssignableFrom(parameter.getParameterClass())) {
            return null;
        }
        return new AbstractHttpContextInjectable<Object>() {
            @Override
            public Object getValue(HttpContext context) {
                List<FilePart> parts = parts(context, annotation.value());
                if (list) {
                    return parts;
                }
                return parts.isEmpty() ? null : parts.get(0);
            }
        };
    }

    private static List<FilePart> parts(HttpContext context, String name) {
        FormDataMultiPart multiPart = (FormDataMultiPart) context.getProperties().get(PARTS);
        if (multiPart == null) {
            MediaType type = context.getRequest().getMediaType();
            if (type == null || !"multipart".equalsIgnoreCase(type.getType())) {
                return Collections.emptyList();
            }
            // The body can be read once; every parameter of the request shares the parsed parts.
            multiPart = context.getRequest().getEntity(FormDataMultiPart.class);
            context.getProperties().put(PARTS, multiPart);
        }
        List<FormDataBodyPart> fields = multiPart.getFields(name);
        if (fields == null) {
            return Collections.emptyList();
        }
        List<FilePart> result = new ArrayList<>();
        for (FormDataBodyPart field : fields) {
            String contentType = field.getMediaType() == null ? null : field.getMediaType().toString();
            result.add(new StubFilePart(name, contentType, bytes(field)));
        }
        return result;
    }

    private static byte[] bytes(FormDataBodyPart field) {
        try (InputStream in = field.getEntityAs(InputStream.class)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new WebApplicationException(e);
        }
    }
}
