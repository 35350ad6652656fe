/*
 * Gathers record coordinates, then replays the records through a callback in file-then-offset
 * order, so each file is opened once and read forward only. addCoord calls must come before
 * readPullreqStrings or readPullreqs. The sorted set is kept between reads, so a second read
 * replays everything added so far.
 */
package com.alnodex.common.indexer.indexes;

import com.alnodex.common.indexer.smartfolders.SmartFolder;
import com.google.common.base.Function;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.TreeSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

/**
 * Collects the coordinates of the pullreqs to read, and then reads them all
 * one by one in file and offset order.
 */
public class PullreqReader {
    
    @Nonnull
    private final SmartFolder pullreqFolder;
    
    @Nonnull
    private final TreeSet<PullreqCoord> coords = new TreeSet<PullreqCoord>(new Comparator<PullreqCoord>() {
        @Override
        public int compare(PullreqCoord c1, PullreqCoord c2) {
            int nameCmp = c1.fileName.compareTo(c2.fileName);
            if (nameCmp != 0) {
                return nameCmp;
            }
            // Reduces the long difference to -1, 0 or 1 instead of casting it to int, which could
            // flip the sign for gaps beyond the int range.
            long offsetCmp = c1.offset - c2.offset;
            return offsetCmp < 0 ? -1 : (offsetCmp > 0 ? 1 : 0);
        }
    });
    
    public PullreqReader(@Nonnull SmartFolder pullreqFolder) {
        this.pullreqFolder = pullreqFolder;
    }
    
    public void addCoord(@Nonnull PullreqCoord pullreqCoord) {
        coords.add(pullreqCoord);
    }
    
    public void readPullreqs(final @Nonnull Function<JSONObject, Void> pullreqHandler) {
        readPullreqStrings(new Function<String, Void>() {
            @Override
            public Void apply(@Nullable String str) {
                // A malformed record makes the JSONObject constructor throw a runtime exception,
                // which the IOException handler does not catch, so it ends the read.
                pullreqHandler.apply(new JSONObject(str));
                return null;
            }
        });
    }
    
    public void readPullreqStrings(@Nonnull Function<String, Void> pullreqHandler) {
        String currentName = null;
        BufferedInputStream in = null;
        try {
            long currentOffset = 0L;
            for (PullreqCoord coord : coords) {
                try {
                    // Switching files closes the previous stream and restarts position tracking at
                    // zero.
                    if (!coord.fileName.equals(currentName)) {
                        if (in != null) {
                            IOUtils.closeQuietly(in);
                        }
                        File file = pullreqFolder.getFile(coord.fileName);
                        in = new BufferedInputStream(new FileInputStream(file));
                        currentName = coord.fileName;
                        currentOffset = 0L;
                    }
                    // Skips forward by the gap from the current position. For example, after
                    // reading bytes 10 to 30, a record at offset 100 skips 70 bytes. A single skip
                    // may advance less than asked, hence the loop.
                    long skip = coord.offset - currentOffset;
                    while (skip > 0) {
                        long skipped = in.skip(skip);
                        if (skipped == 0) {
                            // A skip that makes no progress, such as one past the end of the file,
                            // stops the whole read, not just this record. The finally block still
                            // closes the stream.
                            return;
                        }
                        skip -= skipped;
                    }
                    currentOffset = coord.offset;
                    byte[] bytes = new byte[coord.size];
                    in.read(bytes, 0, coord.size);
                    currentOffset += coord.size;
                    // Trimming the decoded UTF-8 text strips the trailing newline that
                    // PullreqWriter appends to each record.
                    pullreqHandler.apply(new String(bytes, StandardCharsets.UTF_8).trim());
                } catch (IOException e) {
                    // ignore
                }
            }
        } finally {
            if (in != null) {
                IOUtils.closeQuietly(in);
            }            
        }        
    }
    
}
