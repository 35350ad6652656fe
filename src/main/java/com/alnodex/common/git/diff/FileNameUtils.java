/*
 * Splits a slash-separated path into a file part and a folder part using Commons IO. For
 * "src/a/B.java", extractFilename returns "/B.java" and extractFolder returns "src/a".
 */
package com.alnodex.common.git.diff;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

public class FileNameUtils {

    private static final String SEPARATOR = "/";

    public static String extractFilename(final String filePath) {
        final String path = FilenameUtils.getPath(filePath);
        if (StringUtils.isNotEmpty(path)) {
            // Returns the bare name prefixed with a slash when the path has a folder; a name with
            // no folder is returned unchanged.
            return String.format("%s%s", SEPARATOR, FilenameUtils.getName(filePath));
        } else {
            return filePath;
        }
    }

    public static String extractFolder(final String filePath) {
        // The trailing slash from getPath is removed; a path without a folder gives an empty
        // string.
        return StringUtils.removeEnd(FilenameUtils.getPath(filePath), SEPARATOR);
    }
}
