/*
 * Looks up lines of a comma-separated file on disk whose first field matches a key, and hands one
 * chosen field of each matching line to a caller-supplied function. The file path is resolved
 * once, at construction. Each lookup builds a fresh comparator for DiskSearch, which does the line
 * scanning. One visit variant does nothing at all when the file is absent.
 */
package com.alnodex.common.indexer.indexes;

import com.alnodex.common.indexer.disksearch.DiskSearch;
import com.google.common.base.Function;

import java.io.File;
import java.io.IOException;

import javax.annotation.Nonnull;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class CommitIndex {
    
    private final File indexFile;
    
    public CommitIndex(File repoFolder, String indexFilename) {
        indexFile = getIndexFile(repoFolder, indexFilename);
    }
    
    /**
     * Returns the case-insensitive comparison of the line's first field against the key, zero on a
     * match. StringUtils.split drops empty tokens, so a line starting with a comma is compared on
     * its first non-empty field instead.
     */
    private static DiskSearch.Comparator comparator(final String projectKey) {
        return new DiskSearch.Comparator() {
            @Override
            public int compare(String line) {
                return StringUtils.split(line, ",")[0].compareToIgnoreCase(projectKey);
            }
        };
    }
    
    public void visitMatching(String key, final int fieldIndex, final @Nonnull Function<String, Void> consumer) throws IOException {
        DiskSearch.visitMatchingLines(indexFile, comparator(key), new DiskSearch.LineVisitor() {
            @Override
            public void onLine(String line) {
                String fields[] = StringUtils.split(line, ",");
                // The consumer gets null rather than an exception when the line has too few
                // fields. Because empty tokens are dropped, the line 'a,,b' gives 'b' at index 1.
                consumer.apply(fields.length > fieldIndex ? fields[fieldIndex] : null);
            }
        });
    }
    
    public void visitMatchingIgnoreNonExisting(String key, final int fieldIndex, final @Nonnull Function<String, Void> consumer) throws IOException {
        // A missing index file means no matches, so the consumer is never called.
        if (!indexFile.exists()) {
            return;
        }

        visitMatching(key, fieldIndex, consumer);
    }
    
    public static @Nonnull File getIndexFile(File repoFolder, String indexFilename) {
        return FileUtils.getFile(repoFolder, indexFilename);        
    }
    
}
