/*
 * Creates, tracks and removes the chunk files of a disk sort in the directory of the destination
 * file. Files are kept in a list in creation order. writeNewTempFile and newTempFileBufferedWriter
 * append to it, deleteFirstFile and renameFirstTemporaryFile take from the front, and close
 * deletes whatever is left. Each name is the destination's name plus a random UUID and .tmp, so
 * names from separate sorts are practically unique.
 */
package com.alnodex.common.indexer.disksorter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.LinkedList;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

class TemporaryFileKeeper implements AutoCloseable  {
    private final File directory;
    private final String tempFilePrefix;
    private final LinkedList<File> tempFiles = new LinkedList<> ();

    TemporaryFileKeeper(File fileToBeNear) {
        // Chunk files live next to the destination, so the final renameTo stays within one
        // directory.
        this.directory = fileToBeNear.getAbsoluteFile ().getParentFile ();
        this.tempFilePrefix = fileToBeNear.getName ();
    }

    void writeNewTempFile (Collection<String> lines) throws IOException {
        try (Writer writer = new BufferedWriter (new FileWriter (getNewTempFile ()))) {
            for (String line : lines) {
                writer.write (line);
                writer.write ('\n');
            }
        }
    }

    private File getNewTempFile () {
        File tempFile = new File (directory,
                new StringBuilder (tempFilePrefix).append (UUID.randomUUID ().toString ()).append (".tmp").toString ());
        tempFiles.add (tempFile);
        return tempFile;
    }

    @Override
    public void close()  {
        for (File file : tempFiles) {
            FileUtils.deleteQuietly (file);
        }
    }

    void renameFirstTemporaryFile (File destinationFile) throws IOException {
        // pop removes the file from the list first, so close will not delete it once it has become
        // the destination.
        File sourceFile = tempFiles.pop ();
        File oldDestinationFile = new File (new StringBuilder (destinationFile.getAbsolutePath ()).append (".old").toString ());
        // An existing destination is moved aside to its name plus .old instead of being deleted
        // first, and that copy is removed only after the new file is in place.
        if (destinationFile.exists ()) {
            if (! destinationFile.renameTo (oldDestinationFile)) {
                throw new IOException (new StringBuilder ("Could not rename ").append (destinationFile).append (" to ").append (oldDestinationFile).toString ());
            }
        }
        if (! sourceFile.renameTo (destinationFile)) {
            throw new IOException (new StringBuilder ("Could not rename ").append (sourceFile).append (" to ").append (destinationFile).toString ());
        }
        if (oldDestinationFile.exists ()) {
            if (! oldDestinationFile.delete ()) {
                throw new IOException (new StringBuilder ("Could not delete ").append (oldDestinationFile).toString ());
            }
        }
    }

    public int size () {
        return tempFiles.size ();
    }

    void deleteFirstFile () throws IOException {
        File fileToDelete = tempFiles.remove (0);
        if (! fileToDelete.delete ()) {
            throw new IOException (new StringBuilder ("Could not delete ").append (fileToDelete.toString ()).toString ());
        }
    }

    /**
     * Returns the live list, not a copy, so changes made through it change what size, close and
     * the delete methods see.
     */
    LinkedList<File> getTempFiles () {
        return tempFiles;
    }

    BufferedWriter newTempFileBufferedWriter () throws IOException {
        return new BufferedWriter (new FileWriter (getNewTempFile ()));
    }
}
