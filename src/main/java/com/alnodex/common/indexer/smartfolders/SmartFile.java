/*
 * Wraps one named file inside a SmartFolder for UTF-8 text reads and writes. The folder resolves
 * the name. safelyWrite creates the folder when it is missing, writes the whole text to a ".tmp"
 * sibling and moves that over the target, preferring an atomic move.
 */
package com.alnodex.common.indexer.smartfolders;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.annotation.Nonnull;

import org.apache.commons.io.FileUtils;

/**
 * A file in a SmartFolder, read and written as UTF-8 text. safelyWrite writes a temporary file
 * beside it and moves it into place, so readers never see a half-written file.
 */
public class SmartFile {

    @Nonnull
    public final SmartFolder folder;

    @Nonnull
    public final File file;

    public SmartFile(@Nonnull SmartFolder folder, @Nonnull String name) {
        this.folder = folder;
        this.file = folder.getFile(name);
    }

    public boolean exists() {
        return file.exists();
    }

    @Nonnull
    public String getName() {
        return file.getName();
    }

    @Nonnull
    public String readToString() throws IOException {
        // Throws when the file is missing; callers can test exists first.
        return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
    }

    /**
     * Creates the folder if it may, then replaces the file's content.
     */
    public void safelyWrite(@Nonnull String contents) throws IOException {
        if (!folder.exists()) {
            folder.mkdirs();
        }
        // The temporary file sits in the same directory, so the move stays on one file system,
        // where an atomic rename is possible.
        final File tmp = new File(file.getParentFile(), file.getName() + ".tmp");
        FileUtils.writeStringToFile(tmp, contents, StandardCharsets.UTF_8);
        try {
            // If writing the temporary file throws, this move is never reached and the target
            // keeps its old content.
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            // Where the file system cannot move atomically, a plain replacing move is used
            // instead.
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    @Override
    public String toString() {
        return file.toString();
    }
}
