// Stand-in for com.atlassian.plugins.rest.common.multipart.FilePart: a part held in memory.
package com.atlassian.plugins.rest.common.multipart;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class StubFilePart implements FilePart {
    private final String name;
    private final String contentType;
    private final byte[] content;

    public StubFilePart(String name, String contentType, byte[] content) {
        this.name = name;
        this.contentType = contentType;
        this.content = content == null ? new byte[0] : content;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getContentType() {
        return contentType;
    }

    @Override
    public String getValue() {
        return new String(content, StandardCharsets.UTF_8);
    }

    @Override
    public InputStream getInputStream() {
        return new ByteArrayInputStream(content);
    }
}
