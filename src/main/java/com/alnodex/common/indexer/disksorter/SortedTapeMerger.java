/*
 * Merges several already sorted line streams into one sorted output, using a priority queue
 * ordered by each stream's current line. go loads the first line of every reader, then repeatedly
 * takes the stream with the smallest line, passes that line to write, and puts the stream back if
 * it has another line. write holds each line back in currentElement until the next one arrives.
 * This lets it drop lines equal to the held one when suppressDuplicates is set, and go writes the
 * last held line at the end. close closes the readers still in the queue.
 */
package com.alnodex.common.indexer.disksorter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Comparator;
import java.util.PriorityQueue;

import org.apache.commons.lang3.tuple.MutablePair;

class SortedTapeMerger implements AutoCloseable {
    private final PriorityQueue<MutablePair<BufferedReader, String>> inputTapes;
    private final Writer writer;
    private final boolean suppressDuplicates;
    private final Comparator<String> comparator;
    private enum Status {InTheTape, EndOfTape}
    private String currentElement = null;

    /**
     * This is only the starting capacity; the queue grows as tapes are added.
     */
    private static final int DEFAULT_INITIAL_CAPACITY = 11;
    SortedTapeMerger (Comparator<String> comparator, Writer writer, boolean suppressDuplicates) {
        this.writer = writer;
        this.inputTapes = new PriorityQueue<MutablePair<BufferedReader, String>> (DEFAULT_INITIAL_CAPACITY,
                new Comparator<MutablePair<BufferedReader, String>>() {
                    @Override
                    public int compare(MutablePair<BufferedReader, String> o1, MutablePair<BufferedReader, String> o2) {
                        return comparator.compare (o1.getValue (), o2.getValue ());
                    }
                });
        this.suppressDuplicates = suppressDuplicates;
        this.comparator = comparator;
    }

    public void go (Collection<BufferedReader> readers) throws IOException {
        for (BufferedReader reader : readers) {
            MutablePair<BufferedReader, String> inputTape = new MutablePair<> (reader, null);
            // Empty readers never enter the queue, so every queued pair has a line on its right
            // side for the queue comparator to use.
            if (readNextElement (inputTape) != Status.EndOfTape) {
                inputTapes.add (inputTape);
            } else {
                inputTape.getLeft ().close ();
            }
        }
        while (!inputTapes.isEmpty ()) {
            MutablePair<BufferedReader, String> inputTape = inputTapes.poll ();
            write (inputTape);
            // The pair is re-added only after its line changes, because changing the line while it
            // is queued would leave the heap out of order.
            if (readNextElement (inputTape) != Status.EndOfTape) {
                inputTapes.add (inputTape);
            }
        }
        // currentElement is still null only when no tape had any line, and then nothing is
        // written.
        if (currentElement != null) {
            writeLine (currentElement);
        }
    }

    private void writeLine (String element) throws IOException {
        writer.write (element);
        writer.write ("\n");
    }

    @Override
    public void close() {
        for (MutablePair<BufferedReader, String> inputTape : inputTapes) {
            CloseUtil.closeQuietly (inputTape.getLeft ());
        }
    }

    private Status readNextElement (MutablePair<BufferedReader, String> inputTape) throws IOException {
        String line = inputTape.getLeft ().readLine ();
        if (line == null) {
            return Status.EndOfTape;
        }
        inputTape.setRight (line);
        return Status.InTheTape;
    }

    private void write (MutablePair<BufferedReader, String> inputTape) throws IOException {
        String newElement = inputTape.getRight();
        if (currentElement == null) {
            currentElement = newElement;
        } else {
            // A held line is written once a different line arrives, or at once when duplicates are
            // kept. With tapes a,c and a,b and suppression on, the second a is dropped, b writes
            // a, c writes b, and go writes c, giving a, b, c.
            if (comparator.compare (currentElement, newElement) != 0 || !suppressDuplicates) {
                writeLine (currentElement);
                currentElement = newElement;
            }
        }
    }
}
