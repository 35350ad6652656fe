/*
 * Produces the blob bytes as UTF-8 text: a null template gives an empty blob, and every occurrence
 * of the placeholder is replaced, so "Removed: $objectId" becomes "Removed: " followed by the
 * 40-digit id.
 */
package com.alnodex.common.git.blobmanagement;

import java.nio.charset.StandardCharsets;

import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectLoader;

/**
 * Placeholder content of a discarded blob: the template message with "$objectId" replaced by the
 * blob's id, as a small blob.
 */
public class EmptyObjectLoader extends ObjectLoader.SmallObject {

    public EmptyObjectLoader(String templateMessage, AnyObjectId objectId) {
        super(Constants.OBJ_BLOB, content(templateMessage, objectId));
    }

    private static byte[] content(String templateMessage, AnyObjectId objectId) {
        final String template = templateMessage == null ? "" : templateMessage;
        return template.replace("$objectId", objectId.name()).getBytes(StandardCharsets.UTF_8);
    }
}
