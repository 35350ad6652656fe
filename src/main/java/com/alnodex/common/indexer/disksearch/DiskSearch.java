/*
 * Finds every line of a line-sorted text file that equals a key under a caller's comparator.
 * visitMatchingLines first opens the file for random access and binary-searches byte offsets down
 * to a window of at most 8192 bytes, aligning every probe to a line start. It then reopens the
 * file as a stream, skips to that offset and reads lines in order. Lines below the key are
 * skipped, matches go to the visitor, and the scan stops at the first line above the key. Empty
 * lines count as below the key in both phases.
 */
package com.alnodex.common.indexer.disksearch;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;

/**
 * Looks up lines in a sorted text file (one written by DiskSorter) without reading it whole: a
 * binary search over byte offsets finds the first line that is not below the key, then the lines
 * that match are read in order. The comparator must agree with the order the file was sorted in.
 */
public class DiskSearch {

    /**
     * Compares a line with the key sought: negative when the line sorts before it, 0 when it
     * matches, positive when it sorts after it.
     */
    public interface Comparator {
        /**
         * Called on every non-empty probed or scanned line, so it must agree with the file's order
         * for every match to be found.
         */
        int compare(String line);
    }

    public interface LineVisitor {
        void onLine(String line);
    }

    /** Below this many bytes between the bounds, the rest is read line by line. */
    private static final long LINEAR_SCAN_BYTES = 8192;

    /**
     * Hands every line matching the comparator to the visitor, in file order. A missing file
     * throws FileNotFoundException.
     */
    public static void visitMatchingLines(File file, Comparator comparator, LineVisitor visitor) throws IOException {
        // DiskSorter writes its chunks with the platform charset, so the file is read with it.
        final Charset charset = Charset.defaultCharset();
        // The byte offset where the sequential scan starts; it is at most the file length, so
        // skipFully never runs past the end.
        long lo;
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            lo = findLowerBound(raf, comparator, charset);
        }

        try (InputStream in = new FileInputStream(file)) {
            // Skipping whole bytes to a line start keeps the reader aligned on line boundaries,
            // also for multibyte charsets.
            IOUtils.skipFully(in, lo);
            final BufferedReader reader = new BufferedReader(new InputStreamReader(in, charset));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isEmpty()) {
                    continue;
                }
                final int cmp = comparator.compare(line);
                // Lines below the key can still lie between the returned offset and the first
                // match, since the search stops inside a window of up to 8192 bytes.
                if (cmp < 0) {
                    continue;
                }
                // In sorted order no later line can match once one sorts above the key.
                if (cmp > 0) {
                    break;
                }
                visitor.onLine(line);
            }
        }
    }

    /**
     * A line start such that every line before it sorts below the key.
     */
    private static long findLowerBound(RandomAccessFile raf, Comparator comparator, Charset charset) throws IOException {
        long lo = 0;
        long hi = raf.length();
        // lo is a line start with only lower lines before it; hi is a line start (or the end) with
        // no lower line at or after it.
        while (hi - lo > LINEAR_SCAN_BYTES) {
            final long mid = lo + (hi - lo) / 2;
            // Probing the line after mid keeps every decision on whole lines; e.g. with bounds 0
            // and 20000, mid 10000 moves forward to just past the next newline.
            final long start = nextLineStart(raf, mid);
            // No line starts between mid and hi, so the window cannot shrink further and the rest
            // is left to the linear scan.
            if (start >= hi) {
                break;
            }
            raf.seek(start);
            final byte[] lineBytes = readLineBytes(raf);
            final String line = new String(lineBytes, charset);
            // A probe that is not below the key makes its start the new upper bound; empty lines
            // count as below.
            if (!line.isEmpty() && comparator.compare(line) >= 0) {
                hi = start;
            } else {
                // The pointer now sits just after the probed line, at the next line start, and
                // every line up to it sorts below the key.
                lo = raf.getFilePointer();
            }
        }
        return lo;
    }

    /**
     * The first line start at or after pos.
     */
    private static long nextLineStart(RandomAccessFile raf, long pos) throws IOException {
        if (pos == 0) {
            return 0;
        }
        // Reading from pos - 1 returns pos itself when the byte before it is a newline, so a probe
        // landing exactly on a line start is not skipped.
        raf.seek(pos - 1);
        int b;
        while ((b = raf.read()) != -1) {
            if (b == '\n') {
                return raf.getFilePointer();
            }
        }
        // With no newline after pos the last line has no successor, so the file end is returned.
        return raf.length();
    }

    /**
     * The bytes up to the next newline, leaving the file pointer after it.
     */
    private static byte[] readLineBytes(RandomAccessFile raf) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream(128);
        final byte[] buf = new byte[256];
        while (true) {
            final long pos = raf.getFilePointer();
            // Reads in 256-byte chunks; the pointer moves past the whole chunk, hence the seek
            // below.
            final int n = raf.read(buf);
            if (n <= 0) {
                break;
            }
            int i = 0;
            while (i < n && buf[i] != '\n') {
                i++;
            }
            out.write(buf, 0, i);
            if (i < n) {
                // Rewinds to just after the newline so the next read starts on the following line.
                raf.seek(pos + i + 1);
                break;
            }
        }
        final byte[] bytes = out.toByteArray();
        // A trailing carriage return is dropped so CRLF lines compare like LF ones.
        final int len = bytes.length > 0 && bytes[bytes.length - 1] == '\r' ? bytes.length - 1 : bytes.length;
        return len == bytes.length ? bytes : java.util.Arrays.copyOf(bytes, len);
    }
}
