/*
 * Static Git helpers whose only shared state is the per-path lock map. lockFileWithRetryStrategy
 * guards a RepositoryOperation with two layers: a ReentrantLock for threads of this JVM and a
 * FileLock on a sibling file for other processes. It takes the JVM lock first and releases it
 * before each pause. The other helpers read one config value or stream a filtered, paged log to a
 * consumer.
 */
package com.alnodex.common.git;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.LogCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.ConfigConstants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.RepositoryCache;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.util.FS;
import org.eclipse.jgit.util.SystemReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Git helpers: running an operation under a file lock, reading a clone's origin, walking the log of
 * a path.
 */
public class Util {

    private static final Logger LOG = LoggerFactory.getLogger(Util.class);

    /** Attempts to take the lock before giving up. */
    private static final int LOCK_ATTEMPTS = 60;

    /** First wait between attempts; it doubles up to MAX_RETRY_DELAY_MS. */
    private static final long FIRST_RETRY_DELAY_MS = 50;

    /**
     * Doubling from 50 ms, the waits run 50, 100, 200, 400, 800 and 1600 ms, then 2000 ms for the
     * remaining 54 of the 60 attempts, so giving up takes about 3.15 s + 108 s, roughly 111 s.
     */
    private static final long MAX_RETRY_DELAY_MS = 2000;

    /**
     * Appended to the guarded file's name: e.g. "repo.git" is guarded by "repo.git.gp-lock" in the
     * same folder.
     */
    private static final String LOCK_SUFFIX = ".gp-lock";

    /** One lock per path inside this JVM, since a FileLock is held per process. */
    private static final ConcurrentMap<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();

    /**
     * Lets the consumer throw a checked exception of its own type E, which visitLogEntriesOfPath
     * passes on unchanged.
     */
    public interface CommitConsumer<E extends Exception> {
        void accept(@Nonnull RevCommit revCommit) throws E;
    }

    /**
     * Runs the operation while holding the lock of file: a lock within this JVM and an exclusive
     * lock on a lock file beside it ("name.gp-lock"), which other cluster nodes sharing the folder
     * respect. Taking the lock is retried with growing pauses. Returns false, without running the
     * operation, when the lock could not be had; true once the operation ran. An IOException of
     * the operation is passed on.
     */
    public static boolean lockFileWithRetryStrategy(@Nonnull File file, @Nonnull RepositoryOperation operation,
                                                    @Nullable Logger log) throws InterruptedException, IOException {
        final Logger logger = log == null ? LOG : log;
        // Made absolute so that a relative name still has a parent folder, and so that the same
        // path written relatively or absolutely maps to one entry in LOCKS.
        final File absolute = file.getAbsoluteFile();
        final File lockFile = new File(absolute.getParentFile(), absolute.getName() + LOCK_SUFFIX);
        final ReentrantLock jvmLock = LOCKS.computeIfAbsent(lockFile.getPath(), k -> new ReentrantLock());

        long delay = FIRST_RETRY_DELAY_MS;
        for (int attempt = 1; attempt <= LOCK_ATTEMPTS; attempt++) {
            // tryLock itself waits up to delay, so a lock held elsewhere in this JVM costs that
            // wait and no extra sleep.
            if (jvmLock.tryLock(delay, TimeUnit.MILLISECONDS)) {
                try {
                    if (lockFile.getParentFile() != null && !lockFile.getParentFile().exists()) {
                        lockFile.getParentFile().mkdirs();
                    }
                    // Mode "rw" creates the lock file when it is missing; the file is left on disk
                    // afterwards, because only the lock on it matters.
                    try (RandomAccessFile raf = new RandomAccessFile(lockFile, "rw");
                         FileChannel channel = raf.getChannel()) {
                        FileLock fileLock = null;
                        try {
                            // tryLock returns null when another process holds the lock.
                            // OverlappingFileLockException means a lock on this file is already
                            // held within this JVM through another channel. Both cases count as
                            // busy.
                            fileLock = channel.tryLock();
                        } catch (OverlappingFileLockException e) {
                            fileLock = null;
                        }
                        if (fileLock != null) {
                            try {
                                // If execute throws, the finally blocks release the file lock and
                                // the JVM lock, and the exception propagates without a retry; true
                                // is returned only after a normal finish.
                                operation.execute();
                                return true;
                            } finally {
                                fileLock.release();
                            }
                        }
                    }
                } finally {
                    // Released before the sleep below so that other threads in this JVM can try
                    // while this one waits.
                    jvmLock.unlock();
                }
                logger.debug("Lock {} is held by another process, attempt {}", lockFile, attempt);
                Thread.sleep(delay);
            } else {
                logger.debug("Lock {} is held in this JVM, attempt {}", lockFile, attempt);
            }
            delay = Math.min(delay * 2, MAX_RETRY_DELAY_MS);
        }
        logger.warn("Could not lock {} after {} attempts", lockFile, LOCK_ATTEMPTS);
        return false;
    }

    /**
     * Turns off automatic gc (gc.auto 0, receive.autogc false) in the user-level Git configuration
     * this JVM reads, in memory only: the add-on runs gc itself in its own job.
     */
    public static void disableAutoGcOnFetch() {
        try {
            final StoredConfig userConfig = SystemReader.getInstance().getUserConfig();
            userConfig.setInt(ConfigConstants.CONFIG_GC_SECTION, null, ConfigConstants.CONFIG_KEY_AUTO, 0);
            userConfig.setBoolean(ConfigConstants.CONFIG_RECEIVE_SECTION, null, ConfigConstants.CONFIG_KEY_AUTOGC, false);
        } catch (Exception e) {
            LOG.warn("Can't disable automatic gc: {}", e.getMessage());
        }
    }

    /**
     * The origin remote's URL of the clone at root (a bare repository or a working tree), or null
     * when it has none.
     */
    @Nullable
    public static String getOriginByRoot(String root) throws IOException {
        // resolve finds the git directory of a working tree or a bare repository and returns null
        // for anything else. In that case root is tried as it is, and setMustExist(true) makes
        // build throw an IOException if no repository is there.
        File gitDir = RepositoryCache.FileKey.resolve(new File(root), FS.DETECTED);
        if (gitDir == null) {
            gitDir = new File(root);
        }
        try (Repository repository = new FileRepositoryBuilder().setGitDir(gitDir).setMustExist(true).build()) {
            return repository.getConfig().getString(ConfigConstants.CONFIG_REMOTE_SECTION, "origin",
                ConfigConstants.CONFIG_KEY_URL);
        }
    }

    /**
     * Hands the commits reachable from fromRev that change filePath to consumer, newest first,
     * skipping the first skip of them and stopping after count (null: no skip, no limit).
     */
    public static <E extends Exception> void visitLogEntriesOfPath(
        @Nonnull Repository repository, @Nonnull String fromRev, @Nullable String filePath,
        @Nullable Integer skip, @Nullable Integer count, @Nonnull CommitConsumer<E> consumer)
        throws E, IOException, GitAPIException {
        // Any revision string JGit can resolve is accepted, e.g. "HEAD", a branch or a full id; an
        // unknown one ends in an IOException rather than an empty log.
        final ObjectId start = repository.resolve(fromRev);
        if (start == null) {
            throw new IOException("Unknown revision " + fromRev);
        }
        final LogCommand log = new Git(repository).log().add(start);
        // An empty path is treated like null: no path filter is set, so the whole history of
        // fromRev is walked.
        if (filePath != null && !filePath.isEmpty()) {
            log.addPath(filePath);
        }
        if (skip != null && skip > 0) {
            log.setSkip(skip);
        }
        // A negative count sets no limit. Example: skip 20 and count 10 yield the 21st to 30th
        // matching commits, i.e. the third page of ten.
        if (count != null && count >= 0) {
            log.setMaxCount(count);
        }
        for (RevCommit commit : log.call()) {
            consumer.accept(commit);
        }
    }
}
