/*
 * Treats the folder itself as the single repository folder. Each UUID-visit method hands this same
 * SmartFolder to the visitor once, provided it exists as a directory, and the exception-eating
 * variants log at debug level instead of rethrowing.
 */
package com.alnodex.common.indexer.smartfolders;

import com.alnodex.common.indexer.IndexerException;
import com.alnodex.common.indexer.fieldtypes.FieldTypeException;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * A source folder that holds the data of a single repository itself, instead of one UUID-named
 * subfolder per repository. The UUID visits therefore visit this folder once, as the only
 * repository folder; its name is the repository id.
 */
public class PlainSmartFolder extends SmartFolder {

    private static final Logger log = Logger.getLogger(PlainSmartFolder.class);

    public PlainSmartFolder(File file, boolean isCreationEnabled) {
        super(file, isCreationEnabled);
    }

    @Override
    public void visitUuidDirectories(UuidSmartFolderVisitor visitor) throws IOException, IndexerException, FieldTypeException {
        if (file.isDirectory()) {
            // A missing folder or a plain file visits nothing and raises no error.
            visitor.onUuidFolder(this);
        }
    }

    @Override
    public void visitUuidDirectoriesEatExceptionsLimitedError(UuidSmartFolderVisitorEatExceptions visitor) {
        // A single visit can fail at most once, so one error is the whole allowance.
        visitUuidDirectoriesEatExceptionsLimitedError(1, visitor);
    }

    @Override
    public void visitUuidDirectoriesEatExceptionsLimitedError(int maxErrors, UuidSmartFolderVisitorEatExceptions visitor) {
        // A non-positive error allowance means no visit is made.
        if (maxErrors <= 0 || !file.isDirectory()) {
            return;
        }
        try {
            visitor.onUuidFolder(this);
        } catch (Exception ignore) {
            // Any exception from the visitor ends the visit quietly; only debug logging records
            // it.
            log.debug(ignore.getMessage(), ignore);
        }
    }
}
