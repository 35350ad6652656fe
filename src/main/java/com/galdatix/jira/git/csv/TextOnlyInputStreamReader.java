/*
 * Both read overloads go through read(char[], int, int), which takes characters already decoded by
 * InputStreamReader, removes a leading U+FEFF once and then checks each character of the chunk.
 * The atStart flag limits the byte order mark check to the first non-empty read. A refused
 * character throws partway through the stream, so characters already returned to the caller have
 * passed the check.
 */
package com.galdatix.jira.git.csv;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads an uploaded configuration file as UTF-8 text and refuses anything else: a control
 * character other than tab, line feed, carriage return or form feed (as found in binary files)
 * ends the reading with an IOException. A leading byte order mark is skipped.
 */
public class TextOnlyInputStreamReader extends InputStreamReader {

    private boolean atStart = true;

    public TextOnlyInputStreamReader(InputStream in) {
        super(in, StandardCharsets.UTF_8);
    }

    @Override
    public int read() throws IOException {
        char[] one = new char[1];
        int n = read(one, 0, 1);
        // Maps both 0 and -1 to end of stream, so a single-character read never returns 0.
        return n <= 0 ? -1 : one[0];
    }

    @Override
    public int read(char[] cbuf, int offset, int length) throws IOException {
        int n = super.read(cbuf, offset, length);
        if (n <= 0) {
            return n;
        }
        if (atStart) {
            atStart = false;
            if (cbuf[offset] == '\uFEFF') {
                // Shifts the rest of the chunk one place left over the mark, so the caller's
                // buffer starts with real content at offset.
                System.arraycopy(cbuf, offset + 1, cbuf, offset, n - 1);
                n--;
                if (n == 0) {
                    // The chunk held only the mark. Reading again avoids returning 0, which a
                    // caller would take as no progress, and because atStart is already false the
                    // recursion happens at most once.
                    return read(cbuf, offset, length);
                }
            }
        }
        for (int i = offset; i < offset + n; i++) {
            char c = cbuf[i];
            // Only the n characters just read, starting at offset, are checked; DEL (0x7F) is
            // refused as well as everything below space (0x20) except the four allowed whitespace
            // characters.
            if ((c < 0x20 && c != '\t' && c != '\n' && c != '\r' && c != '\f') || c == 0x7F) {
                throw new IOException("The file is not a text file");
            }
        }
        return n;
    }
}
