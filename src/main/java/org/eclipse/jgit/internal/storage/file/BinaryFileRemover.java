/*
 * Control starts in removeBinaryFiles. It checks the mode and builds the patterns, then runs
 * removeLocked under a lock. That lock is a file lock with retries when
 * BinaryFileManager.isDataCenter() is true, and otherwise the ReentrantLock that BinaryFileManager
 * gives for the objects directory. removeLocked walks every object reachable from the refs and
 * collects the blobs the mode says to drop. repack then writes the replacement pack, and only
 * after it returns are the ids added to BinaryFileManager's removed set. That set carries over
 * between runs: blobs already in it are not collected again, but they are still excluded from
 * every new pack.
 */
package org.eclipse.jgit.internal.storage.file;

import com.alnodex.common.git.RepositoryOperation;
import com.alnodex.common.git.Util;
import com.alnodex.common.git.blobmanagement.BinaryFileManager;
import com.galdatix.jira.git.gitmanager.SingleGitManager;
import com.galdatix.jira.git.globalsettings.GlobalSettingsManager;
import com.galdatix.jira.git.utils.I18nManager;
import com.galdatix.jira.git.utils.JiraUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.eclipse.jgit.internal.storage.pack.PackExt;
import org.eclipse.jgit.internal.storage.pack.PackWriter;
import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.NullProgressMonitor;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectIdSet;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.ProgressMonitor;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.ObjectWalk;
import org.eclipse.jgit.revwalk.RevBlob;
import org.eclipse.jgit.revwalk.RevObject;
import org.eclipse.jgit.storage.pack.PackConfig;

/**
 * "Discard cloned files": after a clone or fetch, drops from the repository's object store the
 * blobs that the global setting says not to keep, the files matching the file list (remove
 * specified) or those not matching it (keep only specified). The store is repacked into one pack
 * without those blobs, the old packs and the blobs' loose files are deleted, and the blobs' ids are
 * recorded with BinaryFileManager, so that JGitAspects serves a placeholder for them. Commits,
 * trees and all other blobs stay. With "keep all" (the default) nothing happens.
 */
public class BinaryFileRemover {

    private static final Logger log = Logger.getLogger(BinaryFileRemover.class);

    private final SingleGitManager singleGitManager;
    private final I18nManager i18nManager;
    private final GlobalSettingsManager globalSettingsManager;
    private final JiraUtils jiraUtils;
    private final ProgressMonitor progressMonitor;

    public BinaryFileRemover(SingleGitManager singleGitManager, I18nManager i18nManager,
                             GlobalSettingsManager globalSettingsManager, JiraUtils jiraUtils,
                             ProgressMonitor progressMonitor) {
        this.singleGitManager = singleGitManager;
        this.i18nManager = i18nManager;
        this.globalSettingsManager = globalSettingsManager;
        this.jiraUtils = jiraUtils;
        // A null monitor becomes NullProgressMonitor, so the rest of the class calls the monitor
        // without null checks.
        this.progressMonitor = progressMonitor == null ? NullProgressMonitor.INSTANCE : progressMonitor;
    }

    public void removeBinaryFiles() throws IOException {
        // Any mode other than the two discard modes, keep-all included, returns before the
        // repository is touched.
        final int type = globalSettingsManager.getProcessBinariesType();
        if (type != GlobalSettingsManager.PROCESS_BINARIES_TYPE_REMOVE_SPECIFIED_BINARIES
            && type != GlobalSettingsManager.PROCESS_BINARIES_TYPE_KEEP_ONLY_SPECIFIED_BINARIES) {
            return;
        }
        final Repository repository = singleGitManager.getRepository();
        // Only a file-based ObjectDirectory has packs and loose files to rewrite. A missing
        // repository, or any other kind of object database, is left as it is.
        if (repository == null || !(repository.getObjectDatabase() instanceof ObjectDirectory)) {
            return;
        }
        final ObjectDirectory odb = (ObjectDirectory) repository.getObjectDatabase();
        String fileList = globalSettingsManager.getFilelistToProcess();
        // A blank list gives no patterns at all, and keep-only mode would then discard every blob.
        // That is why the default list is used instead.
        if (StringUtils.isBlank(fileList)) {
            fileList = globalSettingsManager.getDefaultFilelistToProcess();
        }
        final List<Pattern> patterns = toPatterns(fileList);
        // When removeMatching is true, blobs whose path matches are discarded; when it is false,
        // blobs that do not match are. removeLocked compares the result of matches with this flag.
        final boolean removeMatching = type == GlobalSettingsManager.PROCESS_BINARIES_TYPE_REMOVE_SPECIFIED_BINARIES;

        final RepositoryOperation operation = new RepositoryOperation() {
            @Override
            public void execute() throws IOException {
                removeLocked(repository, odb, patterns, removeMatching);
            }
        };
        if (BinaryFileManager.isDataCenter()) {
            try {
                // A false result means the lock was never obtained. Nothing is removed in that
                // case, and only a warning is logged.
                if (!Util.lockFileWithRetryStrategy(odb.getDirectory(), operation, null)) {
                    log.warn("Binary files of " + singleGitManager.getDisplayName() + " not removed: the repository is locked");
                }
            } catch (InterruptedException e) {
                // The interrupt flag is set again before the exception is turned into an
                // IOException, so callers further up still see the interruption.
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Interrupted while waiting for the repository lock");
            }
        } else {
            // The lock is held for the whole removal, and unlock sits in finally, so a failing
            // repack does not leave it held.
            final ReentrantLock lock = BinaryFileManager.getLock(odb.getDirectory());
            lock.lock();
            try {
                operation.execute();
            } finally {
                lock.unlock();
            }
        }
    }

    private void removeLocked(Repository repository, ObjectDirectory odb, List<Pattern> patterns,
                              boolean removeMatching) throws IOException {
        final File objectsDir = odb.getDirectory();
        // Ids recorded by earlier runs. Blobs with these ids are skipped in the scan, since they
        // were already discarded.
        final Set<String> alreadyRemoved = BinaryFileManager.getRemovedIds(objectsDir);
        // Ref tips: the starting points of the walk and the roots of the new pack.
        final Set<ObjectId> want = new HashSet<>();
        final Set<ObjectId> toRemove = new HashSet<>();

        progressMonitor.beginTask(text("git.binary.files.removal.scan", "Looking for files to discard"), ProgressMonitor.UNKNOWN);
        try (ObjectReader reader = repository.newObjectReader();
             ObjectWalk walk = new ObjectWalk(reader)) {
            for (Ref ref : repository.getRefDatabase().getRefs()) {
                final ObjectId id = ref.getObjectId();
                // A ref with no object id, such as an unborn one, has nothing to walk from.
                if (id == null) {
                    continue;
                }
                // The id goes into want even when parsing it below fails, so the pack writer still
                // starts from it.
                want.add(id);
                try {
                    walk.markStart(walk.parseAny(id));
                } catch (IOException e) {
                    log.debug("Skipping ref " + ref.getName() + ": " + e.getMessage());
                }
            }
            // With no usable refs there is nothing to scan or repack.
            if (want.isEmpty()) {
                return;
            }
            // ObjectWalk yields all commits through next() before nextObject() returns trees and
            // blobs, so this loop must drain the commits first.
            while (walk.next() != null) {
                // commits first; their trees and blobs below
            }
            RevObject object;
            while ((object = walk.nextObject()) != null) {
                if (!(object instanceof RevBlob)) {
                    continue;
                }
                // ObjectWalk returns each blob once. When one blob sits under several paths, only
                // the path by which it is first reached decides its fate.
                final String path = walk.getPathString();
                if (path == null || alreadyRemoved.contains(object.name())) {
                    continue;
                }
                // Example in keep-only mode with the pattern "*.java": "src/Main.java" matches,
                // giving true, which differs from false, so the blob is kept. "img/logo.png" gives
                // false, which equals false, so it is discarded. Blobs the store lacks are not
                // collected. copy() detaches the id from the walk.
                if (matches(path, patterns) == removeMatching && reader.has(object)) {
                    toRemove.add(object.copy());
                }
                // Counts only the blobs that reached the decision, not trees, skipped blobs or
                // blobs without a path.
                progressMonitor.update(1);
            }
        } finally {
            progressMonitor.endTask();
        }
        if (toRemove.isEmpty()) {
            return;
        }
        log.info("Discarding " + toRemove.size() + " files from " + singleGitManager.getDisplayName());
        // Earlier removed ids are excluded as well, so the writer never goes looking for content
        // that is already gone.
        final Set<ObjectId> excluded = new HashSet<>(toRemove);
        for (String removedId : alreadyRemoved) {
            excluded.add(ObjectId.fromString(removedId));
        }
        repack(repository, odb, want, excluded, toRemove);
        // The ids are recorded only after repack returns. If repack throws, nothing is recorded,
        // and the next run finds these blobs again.
        BinaryFileManager.addRemovedIds(objectsDir, toRemove);
    }

    /**
     * Writes one new pack of everything reachable from the refs except the excluded blobs, then
     * deletes the old packs and the loose files of the blobs discarded now.
     */
    private void repack(Repository repository, ObjectDirectory odb, Set<ObjectId> want,
                        final Set<ObjectId> excluded, Set<ObjectId> toRemove) throws IOException {
        final File packDir = odb.getPackDirectory();
        // Creates the pack directory for a repository that so far holds only loose objects.
        packDir.mkdirs();
        // A snapshot taken before writing, so the pack opened below does not land in the list of
        // packs to delete.
        final List<Pack> oldPacks = new ArrayList<>(odb.getPacks());

        progressMonitor.beginTask(text("git.binary.files.removal.repack", "Discarding files"), ProgressMonitor.UNKNOWN);
        final PackConfig packConfig = new PackConfig(repository);
        packConfig.setBuildBitmaps(false);
        File tmpPack = null;
        File tmpIdx = null;
        try (ObjectReader reader = repository.newObjectReader();
             PackWriter writer = new PackWriter(packConfig, reader)) {
            writer.setUseBitmaps(false);
            writer.excludeObjects(new ObjectIdSet() {
                @Override
                public boolean contains(AnyObjectId objectId) {
                    return excluded.contains(objectId);
                }
            });
            // NONE as the have set means nothing is assumed present. The pack therefore holds
            // everything reachable from want, minus the excluded blobs.
            writer.preparePack(progressMonitor, want, PackWriter.NONE);
            // The temporary files are created in the pack directory itself, so the later renameTo
            // stays within one file system.
            tmpPack = File.createTempFile("pack_", ".pack_tmp", packDir);
            tmpIdx = File.createTempFile("pack_", ".idx_tmp", packDir);
            try (OutputStream out = new BufferedOutputStream(new FileOutputStream(tmpPack))) {
                writer.writePack(progressMonitor, progressMonitor, out);
            }
            try (OutputStream out = new BufferedOutputStream(new FileOutputStream(tmpIdx))) {
                writer.writeIndex(out);
            }
            // The name is derived from the objects in the pack, so packing the same objects again
            // gives the same name.
            final ObjectId name = writer.computeName();
            final PackFile realPack = new PackFile(packDir, name, PackExt.PACK);
            final PackFile realIdx = realPack.create(PackExt.INDEX);
            // When a pack with this name already exists, the temporary files are not moved, and
            // finally deletes them.
            if (realPack.exists()) {
                // The same objects are packed already.
                log.debug("Pack " + realPack + " exists");
            } else {
                tmpPack.setReadOnly();
                tmpIdx.setReadOnly();
                // The pack is renamed before the index. If either rename fails, the IOException
                // ends the method before any old pack is deleted.
                if (!tmpPack.renameTo(realPack) || !tmpIdx.renameTo(realIdx)) {
                    throw new IOException("Can't move the new pack into " + packDir);
                }
                // Registers the new pack with the object directory before the old packs go, so the
                // objects stay readable throughout.
                odb.openPack(realPack);
            }
            for (Pack oldPack : oldPacks) {
                final PackFile oldFile = oldPack.getPackFile();
                // Skips the new pack when it was already among the old ones, and skips packs
                // marked to be kept.
                if (oldFile.getName().equals(realPack.getName()) || oldPack.shouldBeKept()) {
                    continue;
                }
                // Closed before deletion so the object directory releases the pack's files.
                oldPack.close();
                // Removes every file that shares the old pack's name, whatever its extension. A
                // failed delete is only logged.
                for (PackExt ext : PackExt.values()) {
                    final File f = oldFile.create(ext);
                    if (f.exists() && !f.delete()) {
                        log.warn("Can't delete " + f);
                    }
                }
            }
            // Loose copies of the blobs discarded in this run; blobs removed earlier are not in
            // toRemove.
            for (ObjectId id : toRemove) {
                final File loose = odb.fileFor(id);
                if (loose.exists() && !loose.delete()) {
                    log.warn("Can't delete " + loose);
                }
            }
        } finally {
            // After a successful rename the temporary files no longer exist, so this only deletes
            // files that were never moved.
            if (tmpPack != null && tmpPack.exists()) {
                tmpPack.delete();
            }
            if (tmpIdx != null && tmpIdx.exists()) {
                tmpIdx.delete();
            }
            progressMonitor.endTask();
            // Drops the cached pack list, so the object store is read again from disk.
            odb.close();
        }
    }

    /**
     * Falls back to the given text when there is no i18nManager, when the text is blank or equal
     * to the key, or when the lookup throws, so a progress label never stops the removal.
     */
    private String text(String key, String fallback) {
        try {
            final String text = i18nManager == null ? null : i18nManager.getSimpleText(key);
            return StringUtils.isBlank(text) || key.equals(text) ? fallback : text;
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    /**
     * Glob patterns ("*.png", "docs/*.pdf") of the comma separated list, compared with a file's
     * name, or with its whole path when the pattern holds a "/". Case is ignored.
     */
    static List<Pattern> toPatterns(String fileList) {
        final List<Pattern> patterns = new ArrayList<>();
        // Commas, semicolons and newlines all separate entries. Empty tokens are dropped, and
        // entries of only spaces are skipped below.
        for (String part : StringUtils.split(fileList, ",;\n")) {
            final String glob = part.trim();
            if (glob.isEmpty()) {
                continue;
            }
            final StringBuilder regex = new StringBuilder();
            for (char c : glob.toCharArray()) {
                switch (c) {
                    case '*':
                        regex.append(glob.indexOf('/') >= 0 ? "[^/]*" : ".*");
                        break;
                    case '?':
                        regex.append('.');
                        break;
                    default:
                        regex.append(Pattern.quote(String.valueOf(c)));
                }
            }
            patterns.add(Pattern.compile((glob.indexOf('/') >= 0 ? "" : "(?:.*/)?") + regex,
                Pattern.CASE_INSENSITIVE));
        }
        return patterns;
    }

    /**
     * Each pattern is tried against the whole path and then against the bare file name. An empty
     * pattern list always gives false.
     */
    static boolean matches(String path, List<Pattern> patterns) {
        final String name = FilenameUtils.getName(path).toLowerCase(Locale.ROOT);
        for (Pattern pattern : patterns) {
            if (pattern.matcher(path).matches() || pattern.matcher(name).matches()) {
                return true;
            }
        }
        return false;
    }
}
