/*
 * Appends JSON records, one per line, to log files in a folder and reports where each record
 * landed, moving to a fresh file once the current one reaches a size limit. Each write first calls
 * checkWriter, which opens the output lazily, so the constructor touches no files. The returned
 * coordinates let a caller index records, and getCurrentFileName lets a later run resume the same
 * file. Writing after close reopens that file for appending.
 */
package com.alnodex.common.indexer.indexes;

import com.alnodex.common.indexer.smartfolders.SmartFolder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONObject;

public class PullreqWriter implements AutoCloseable {

    @Nonnull
    private static final String FILE_TPL = "pullreqs-{0}.log";
    
    @Nonnull
    private final SmartFolder pullreqsFolder;
    
    private final long rollAfterBytes;
    
    @Nullable
    private BufferedOutputStream out;
    
    /**
     * Counts the bytes handed to the buffered stream, so it can run ahead of the on-disk file
     * length until the buffer is flushed.
     */
    private long offset;
    
    @Nullable
    private String fileName;
    
    public PullreqWriter(@Nonnull SmartFolder pullreqsFolder, long rollAfterBytes, @Nullable String currentFile) {
        this.pullreqsFolder = pullreqsFolder;
        this.rollAfterBytes = rollAfterBytes;
        this.fileName = currentFile;
    }
    
    public PullreqCoord write(@Nonnull JSONObject pullreqJson) throws IOException {
        checkWriter();
        
        long start = offset;
        // The newline is counted in the record size, so a coordinate spans the JSON plus its line
        // end.
        byte[] bytes = (pullreqJson.toString() + "\n").getBytes(StandardCharsets.UTF_8);
        out.write(bytes);
        offset += bytes.length;

        return new PullreqCoord(fileName, start, bytes.length);
    }
    
    @Nullable
    public String getCurrentFileName() {
        return fileName;
    }
    
    @Override
    public void close() throws Exception {
        if (out != null) {
            out.close();
            out = null;
        }
    }
    
    private void checkWriter() throws IOException {
        if (out != null) {
            // Rolling is checked before writing, so a file can exceed the limit by one record.
            // With a limit of 1000 and an offset of 990, a 50-byte record still lands in the same
            // file.
            if (offset >= rollAfterBytes) {
                // Let's roll
                out.close();
                out = null;
                fileName = null;
            }
        }
        if (out == null){
            if (fileName != null) {
                File file = pullreqsFolder.getFile(fileName);
                // Keep reusing the current file unless it is already full
                if (file.exists() && file.length() >= rollAfterBytes) {
                    fileName = null;
                }
            }
            // New names start at the current time and bump by one millisecond until no file of
            // that name exists.
            long now = System.currentTimeMillis();
            while (fileName == null) {
                fileName = MessageFormat.format(FILE_TPL, Long.toString(now));
                File file = pullreqsFolder.getFile(fileName);
                if (file.exists()) {
                    // Bump the timestamp counter
                    now++;
                    fileName = null;
                }
            }
            
            File file = pullreqsFolder.getFile(fileName);
            if (!file.exists()) {
                file.createNewFile();
            }
            // The offset starts at the existing length because the stream appends, so a resumed
            // file reports correct record positions.
            offset = file.length();
            out = new BufferedOutputStream(new FileOutputStream(file, true));
        }
    }
    
}
