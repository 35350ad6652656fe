/*
 * Sorts more lines than fit in memory into destinationFile with an external merge sort. Lines
 * enter through addLine or addFile and collect in a buffer. Each time the buffer fills,
 * commitLines sorts it and writes it as a chunk file held by TemporaryFileKeeper. done then
 * flushes the last buffer, merges the oldest chunks with SortedTapeMerger until one file remains,
 * and renames that file onto destinationFile. In uniqueLines mode, lines the comparator calls
 * equal are reduced to one, both within a chunk and during the merge. Call done before close,
 * since close deletes any chunk files still tracked.
 */
package com.alnodex.common.indexer.disksorter;

import com.google.common.base.Predicate;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.commons.io.IOUtils;

public class DiskSorter implements AutoCloseable  {
    private final File destinationFile;
    /**
     * Owns the chunk files in creation order; merge consumes them from the front and appends its
     * output at the back.
     */
    private final TemporaryFileKeeper sortedSubFiles;
    private final ArrayList<String> lines = new ArrayList<> ();
    private final Comparator<String> comparator;
    private final SortStyle sortStyle;
    private final int maximumLinesInMemory;
    /**
     * Fan-in of each merge pass: how many chunk files are opened and merged into one new file.
     */
    private final int filesToMergeAtOnce;
    public enum SortStyle {regular, uniqueLines};

    public DiskSorter (File destinationFile, Comparator<String> comparator,
                       SortStyle sortStyle, int maximumLinesInMemory, int filesToMergeAtOnce) {
        this.destinationFile = destinationFile;
        this.sortedSubFiles = new TemporaryFileKeeper (destinationFile);
        this.comparator = comparator;
        this.sortStyle = sortStyle;
        this.maximumLinesInMemory = maximumLinesInMemory;
        this.filesToMergeAtOnce = filesToMergeAtOnce;
    }

    @Override
    public void close() {
        sortedSubFiles.close();
    }

    public void addFile (File fileToAdd) throws IOException {
        try (LineIterator lineIterator = new LineIterator (fileToAdd)) {
            while (lineIterator.hasNext ()) {
                addLine (lineIterator.next ());
            }
        }
    }

    /**
     * Lines the predicate rejects are dropped before they reach the buffer, so they never count
     * toward maximumLinesInMemory.
     */
    public void addFile (File fileToAdd, Predicate<String> addLinePred) throws IOException {
        try (LineIterator lineIterator = new LineIterator (fileToAdd)) {
            while (lineIterator.hasNext ()) {
                String line = lineIterator.next ();
                if (addLinePred.apply (line)) {
                    addLine (line);
                }
            }
        }
    }

    public void addLine (String line) throws IOException {
        // Flushing before the add keeps the buffer at most maximumLinesInMemory long: with a limit
        // of 1000, the 1001st line first writes a sorted chunk of 1000 and then starts a new
        // buffer.
        if (lines.size () == maximumLinesInMemory) {
            commitLines ();
        }
        lines.add (line);
    }

    private void commitLines () throws IOException {
        if (lines.isEmpty ()) {
            return;
        }
        // Chunks must be sorted by the same comparator the merge uses, because the merge only ever
        // compares the head line of each chunk.
        Collections.sort (lines, comparator);
        switch (sortStyle) {
            case regular:
                sortedSubFiles.writeNewTempFile (lines);
                break;

            case uniqueLines:
                ArrayList<String> uniqueLines = new ArrayList<> ();
                // The buffer is known to be non-empty here, so its first line is always kept.
                uniqueLines.add (lines.get (0));
                for (int i=1; i<lines.size (); i++) {
                    String currentLine = lines.get (i);
                    // Sorting by the comparator puts ties side by side, so comparing with the
                    // previous line drops every repeat, as the merge does.
                    if (comparator.compare (currentLine, lines.get (i-1)) != 0) {
                        uniqueLines.add (currentLine);
                    }
                }
                sortedSubFiles.writeNewTempFile (uniqueLines);
                break;
        }
        lines.clear ();
    }

    public void done () throws IOException {
        // If there is something in the buffer, do commitLines ().
        if (! lines.isEmpty ()) {
            commitLines ();
        }

        // If there are no chunk files, the result is empty: remove any existing destinationFile.
        if (sortedSubFiles.size () == 0) {
            if (destinationFile.exists ()) {
                destinationFile.delete ();
            }
            return;
        }

        // Each pass replaces several files with one and stops at one, so exactly one chunk is left
        // for the rename.
        merge ();

        // The last chunk file will be moved to destinationFile
        sortedSubFiles.renameFirstTemporaryFile (destinationFile);
    }

    private void merge () throws IOException {
        // Merge while there is something to merge...
        while (sortedSubFiles.size () > 1) {
            // The first chunks are merged and the result goes to the end of the list: with 5
            // chunks and a fan-in of 3, chunks 1 to 3 become M1, leaving 4, 5 and M1, which the
            // next pass merges into one file.
            int filesToOpen = Math.min (filesToMergeAtOnce, sortedSubFiles.size ());
            ArrayList<BufferedReader> readers = new ArrayList<> (filesToOpen);
            try {
                int i=0;
                // getTempFiles returns the live list; the writer's new file is only added after
                // this loop ends, so the loop never sees it.
                for (File file : sortedSubFiles.getTempFiles ()) {
                    if (i>=filesToOpen) break;
                    readers.add (new BufferedReader (new InputStreamReader (new FileInputStream (file))));
                    i++;
                }

                // Open the writer...
                try (BufferedWriter writer = sortedSubFiles.newTempFileBufferedWriter ();
                     SortedTapeMerger sortedTapeMerger =
                             new SortedTapeMerger (comparator, writer, sortStyle == SortStyle.uniqueLines)) {
                    sortedTapeMerger.go (readers);
                }

            } finally {
                // The merger itself closes only some readers, so all of them are closed here, even
                // when the merge threw.
                for (BufferedReader reader : readers) {
                    IOUtils.closeQuietly (reader); // Do not throw exceptions.
                }
            }
            // Delete all the files being merged...
            while (filesToOpen > 0) {
                sortedSubFiles.deleteFirstFile ();
                filesToOpen--;
            }
        }
    }
}
