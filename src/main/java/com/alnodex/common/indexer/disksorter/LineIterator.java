/*
 * Reads a file line by line as UTF-8 through the Commons IO LineIterator, adding AutoCloseable so
 * addFile can use it in try-with-resources.
 */
package com.alnodex.common.indexer.disksorter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class LineIterator extends org.apache.commons.io.LineIterator implements  AutoCloseable {
    public LineIterator(File file) throws FileNotFoundException {
        super(new BufferedReader (new InputStreamReader (new FileInputStream (file), StandardCharsets.UTF_8)));
    }
}
