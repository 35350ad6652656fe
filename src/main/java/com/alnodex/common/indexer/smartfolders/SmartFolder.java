/*
 * Wraps a directory together with a flag saying whether this wrapper may create it, and builds
 * nested wrappers that remember their parent. Creating a nested folder first tries a single mkdir.
 * If that fails, the path is handed up to the parent, which walks the canonical path up to its own
 * directory and creates each missing level on the way back down, applying its own creation flag at
 * that top level. The visit methods pass each folder found by UuidFolderMonster to a visitor as a
 * subfolder of this one with creation disabled.
 */
package com.alnodex.common.indexer.smartfolders;

import com.alnodex.common.indexer.IndexerException;
import com.alnodex.common.indexer.UuidFolderMonster;
import com.alnodex.common.indexer.fieldtypes.FieldTypeException;

import java.io.File;
import java.io.IOException;

import javax.annotation.Nonnull;

import org.apache.commons.io.FileUtils;

public class SmartFolder {

    public interface UuidSmartFolderVisitor {
        void onUuidFolder(@Nonnull SmartFolder uuidFolder) throws IOException, IndexerException, FieldTypeException;
    }

    public interface UuidSmartFolderVisitorEatExceptions {
        void onUuidFolder(@Nonnull SmartFolder uuidFolder) throws Exception;
    }
    
    private static class SmartSubfolder extends SmartFolder {
        
        @Nonnull
        private final SmartFolder parent;
        
        /**
         * Resolves subPath against the parent's directory, so the parts 'a' and 'b' under /data
         * become /data/a/b.
         */
        private SmartSubfolder(@Nonnull SmartFolder parent, boolean isCreationEnabled, String ... subPath) {
            super(parent.getFile(subPath), isCreationEnabled);
            this.parent = parent;
        }
        
        /**
         * Used for visited folders, which are never creatable through their own mkdirs.
         */
        private SmartSubfolder(@Nonnull SmartFolder parent, @Nonnull File file) {
            super(file, false);
            this.parent = parent;
        }

        @Override
        public boolean mkdirs() {
            // Returns false when the directory already exists, just as when creation is off, so
            // callers cannot tell these cases apart from the result.
            if (!file.exists() && isCreationEnabled) {
                if (file.mkdir()) {
                    return true;
                } else {
                    // A single mkdir fails when intermediate levels are missing, so the parent
                    // builds the chain down from its own directory.
                    return parent.mkdirsChild(file);
                }
            } else {
                return false;
            }
        }
        
    }
    
    @Nonnull
    public final File file;
    
    protected final boolean isCreationEnabled;
    
    public SmartFolder(@Nonnull File file, boolean isCreationEnabled) {
        this.file = file;
        this.isCreationEnabled = isCreationEnabled;
    }
    
    public @Nonnull SmartFolder getSubfolder(boolean isCreationEnabled, String ... subPath) {
        return new SmartSubfolder(this, isCreationEnabled, subPath);
    }
    
    /**
     * Returns false without touching the disk when creation is off. File.mkdirs also returns false
     * if the directory already exists.
     */
    public boolean mkdirs() {
        if (!isCreationEnabled) {
            return false;
        } else {
            return file.mkdirs();
        }
    }
    
    /**
     * Ensures the canonical ancestors of file exist, then makes file itself. Recursion stops
     * either at this folder, where it calls mkdirs so this folder's flag applies, or at the
     * filesystem root, which yields false. For example, with this folder at /r and file /r/a/b:
     * /r/a/b recurses to /r/a, which recurses to /r and calls mkdirs. /r/a is then made if that
     * call succeeded or /r already exists, and /r/a/b likewise.
     */
    public boolean mkdirsChild(File file) {
        File canonFile;
        try {
            canonFile = file.getCanonicalFile();
            if (this.file.getCanonicalFile().equals(canonFile)) {
                return mkdirs();
            }
        } catch (IOException e) {
            // A path that cannot be canonicalized is treated as not creatable.
            return false;
        }
        File parentFile = canonFile.getParentFile();
        if (parentFile == null) {
            return false;
        }
        // An existing ancestor counts as success even when it could not be made here, for example
        // when this folder's creation flag is off but the directory is already there.
        if (mkdirsChild(parentFile) || parentFile.exists()) {
            if (canonFile.mkdir()) {
                return true;
            }
        }
        return false;
    }
    
    public @Nonnull File getFile(String ... subPath) {
        return FileUtils.getFile(file, subPath);
    }
    
    public boolean exists() {
        return file.exists();
    }
    
    public @Nonnull String getName() {
        return file.getName();
    }
    
    @Override
    public String toString() {
        return file.toString();
    }
    
    /**
     * Each visited File is wrapped with this folder as its parent, so calling mkdirs on it never
     * creates anything, while getFile resolves paths inside it.
     */
    public void visitUuidDirectories(final UuidSmartFolderVisitor visitor) throws IOException, IndexerException, FieldTypeException {
        final SmartFolder me = this;
        UuidFolderMonster.visitUuidDirectories(file, new UuidFolderMonster.UuidFolderVisitor() {
            @Override
            public void onUuidFolder(File repoFolder) throws IOException, IndexerException, FieldTypeException {
                visitor.onUuidFolder(new SmartSubfolder(me, repoFolder));
            }
        });
    }
    
    public void visitUuidDirectoriesEatExceptionsLimitedError(final UuidSmartFolderVisitorEatExceptions visitor) {
        final SmartFolder me = this;
        UuidFolderMonster.visitUuidDirectoriesEatExceptionsLimitedError(file, new UuidFolderMonster.UuidFolderVisitorEatExceptions() {
            @Override
            public void onUuidFolder(File repoFolder) throws Exception {
                visitor.onUuidFolder(new SmartSubfolder(me, repoFolder));
            }
        });
    }

    /**
     * Same as the previous overload, but forwards maxErrors to UuidFolderMonster.
     */
    public void visitUuidDirectoriesEatExceptionsLimitedError(int maxErrors, final UuidSmartFolderVisitorEatExceptions visitor) {
        final SmartFolder me = this;
        UuidFolderMonster.visitUuidDirectoriesEatExceptionsLimitedError(file, maxErrors, new UuidFolderMonster.UuidFolderVisitorEatExceptions() {
            @Override
            public void onUuidFolder(File repoFolder) throws Exception {
                visitor.onUuidFolder(new SmartSubfolder(me, repoFolder));
            }
        });
    }

}
