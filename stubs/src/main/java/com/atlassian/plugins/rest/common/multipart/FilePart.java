// Stand-in for com.atlassian.plugins.rest.common.multipart.FilePart: one part of a multipart/form-data request.
package com.atlassian.plugins.rest.common.multipart;

import java.io.IOException;
import java.io.InputStream;

public interface FilePart {
    String getName();

    String getContentType();

    String getValue();

    InputStream getInputStream() throws IOException;
}
