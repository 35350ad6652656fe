/*
 * Keeps the set of discarded blob ids for each objects directory. addRemovedIds appends to the
 * list file. getRemovedIds parses it, caches the set under the directory's absolute path and
 * rereads it when the file's timestamp or size changes. Both objectIsRemoved variants answer from
 * that set. Locks and cached lists live in static maps shared by all callers until clearLocks
 * empties them.
 */
package com.alnodex.common.git.blobmanagement;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.DeflaterOutputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.ObjectId;

/**
 * Remembers which blobs were discarded from a repository's object store ("Discard cloned files"):
 * their ids are listed in objects/info/removed-binaries. JGitAspects asks it whether a missing
 * object was discarded, to serve placeholder content instead of failing. It also keeps one lock
 * per object store for the removal, and the shared empty blob file.
 */
public class BinaryFileManager {

    private static final Logger log = Logger.getLogger(BinaryFileManager.class);

    /**
     * Relative to an objects directory, so the list sits at objects/info/removed-binaries, using
     * the platform's path separator.
     */
    public static final String REMOVED_LIST = "info" + File.separator + "removed-binaries";

    public static final String EMPTY_BLOB_FILE = "gitplugin-empty-blob";

    private static volatile boolean isDataCenter;

    private static final ConcurrentMap<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();

    private static final ConcurrentMap<String, RemovedList> REMOVED = new ConcurrentHashMap<>();

    /**
     * Cached parse of one list file. lastModified and length are the file's values at the time of
     * reading and tell getRemovedIds when to reread; ids is unmodifiable so callers can't alter
     * the cache.
     */
    private static final class RemovedList {
        private final long lastModified;
        private final long length;
        private final Set<String> ids;

        private RemovedList(long lastModified, long length, Set<String> ids) {
            this.lastModified = lastModified;
            this.length = length;
            this.ids = ids;
        }
    }

    public static void setIsDataCenter(boolean dataCenter) {
        isDataCenter = dataCenter;
    }

    public static boolean isDataCenter() {
        return isDataCenter;
    }

    /**
     * The lock of one object store inside this JVM.
     */
    @Nonnull
    public static ReentrantLock getLock(@Nonnull File objectsDirectory) {
        // Keyed by the absolute path, so File objects that name one directory differently share a
        // lock; it stays the same object until clearLocks.
        return LOCKS.computeIfAbsent(objectsDirectory.getAbsolutePath(), k -> new ReentrantLock());
    }

    /**
     * Forgets the locks and the cached lists, e.g. when the add-on is disabled.
     */
    public static void clearLocks() {
        LOCKS.clear();
        REMOVED.clear();
    }

    /**
     * Whether the loose object file (objects/ab/cdef…) stands for a discarded blob.
     */
    public static boolean objectIsRemoved(@Nullable File looseObjectFile) {
        if (looseObjectFile == null || looseObjectFile.getParentFile() == null
            || looseObjectFile.getParentFile().getParentFile() == null) {
            return false;
        }
        // A loose object's folder holds the first two hex digits of the id and its file name the
        // other 38, e.g. objects/3f/a1… gives "3fa1…". isId then rejects anything that is not 40
        // hex digits, such as files under objects/pack.
        final String id = looseObjectFile.getParentFile().getName() + looseObjectFile.getName();
        if (!ObjectId.isId(id)) {
            return false;
        }
        // The grandparent of a loose object file is the objects directory whose list is consulted.
        return getRemovedIds(looseObjectFile.getParentFile().getParentFile()).contains(id);
    }

    public static boolean objectIsRemoved(@Nonnull File objectsDirectory, @Nonnull AnyObjectId id) {
        return getRemovedIds(objectsDirectory).contains(id.name());
    }

    /**
     * The discarded blob ids of an object store, read again whenever the list file changes.
     */
    @Nonnull
    public static Set<String> getRemovedIds(@Nonnull File objectsDirectory) {
        final File listFile = new File(objectsDirectory, REMOVED_LIST);
        if (!listFile.exists()) {
            return Collections.emptySet();
        }
        final String key = objectsDirectory.getAbsolutePath();
        RemovedList cached = REMOVED.get(key);
        if (cached == null || cached.lastModified != listFile.lastModified() || cached.length != listFile.length()) {
            final Set<String> ids = new HashSet<>();
            try {
                // One id per line: surrounding spaces are trimmed, and lines that are not a
                // 40-digit hex id, blank ones included, are skipped.
                final List<String> lines = FileUtils.readLines(listFile, StandardCharsets.US_ASCII);
                for (String line : lines) {
                    final String id = line.trim();
                    if (ObjectId.isId(id)) {
                        ids.add(id);
                    }
                }
            } catch (IOException e) {
                log.warn("Can't read " + listFile + ": " + e.getMessage());
                // On a read error the old cache entry is left alone, so the next call tries the
                // file again.
                return Collections.emptySet();
            }
            cached = new RemovedList(listFile.lastModified(), listFile.length(), Collections.unmodifiableSet(ids));
            REMOVED.put(key, cached);
        }
        return cached.ids;
    }

    /**
     * Adds ids to the list of an object store.
     */
    public static void addRemovedIds(@Nonnull File objectsDirectory, @Nonnull Collection<? extends AnyObjectId> ids) throws IOException {
        if (ids.isEmpty()) {
            return;
        }
        final File listFile = new File(objectsDirectory, REMOVED_LIST);
        final Set<String> known = getRemovedIds(objectsDirectory);
        final StringBuilder sb = new StringBuilder();
        for (AnyObjectId id : ids) {
            // Only ids not yet listed are appended, so discarding the same blob again in a later
            // call doesn't grow the file.
            if (!known.contains(id.name())) {
                sb.append(id.name()).append('\n');
            }
        }
        // The last argument makes this an append; commons-io creates the file, and any missing
        // folders, first.
        FileUtils.writeStringToFile(listFile, sb.toString(), StandardCharsets.US_ASCII, true);
        // Dropping the entry makes the next getRemovedIds reread the file instead of relying on
        // the timestamp and length check.
        REMOVED.remove(objectsDirectory.getAbsolutePath());
    }

    /**
     * A loose object file holding an empty blob, created once in baseDir (the temporary folder
     * when baseDir is null). JGit reads it in place of a discarded blob's file.
     */
    @Nonnull
    public static File getOrCreateEmptyBlobFile(@Nullable String baseDir) throws IOException {
        final File dir = new File(baseDir != null ? baseDir : System.getProperty("java.io.tmpdir"));
        final File file = new File(dir, EMPTY_BLOB_FILE);
        // Checked again inside the class lock so that two threads of this JVM don't both write the
        // file.
        if (!file.exists()) {
            synchronized (BinaryFileManager.class) {
                if (!file.exists()) {
                    dir.mkdirs();
                    // Written under a temporary name and then renamed, so a reader never sees a
                    // half-written object.
                    final File tmp = new File(dir, EMPTY_BLOB_FILE + ".tmp");
                    try (OutputStream out = new DeflaterOutputStream(new FileOutputStream(tmp))) {
                        // A loose object is the zlib-deflated header "type size" plus a NUL,
                        // followed by the content; for an empty blob the content is nothing.
                        out.write("blob 0\0".getBytes(StandardCharsets.US_ASCII));
                    }
                    // A failed rename is fine when the file exists by now, e.g. because another
                    // process made it.
                    if (!tmp.renameTo(file) && !file.exists()) {
                        throw new IOException("Can't create " + file);
                    }
                }
            }
        }
        return file;
    }
}
