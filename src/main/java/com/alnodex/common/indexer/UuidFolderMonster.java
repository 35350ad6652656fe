/*
 * Finds the subdirectories of a folder whose names are exactly 32 lowercase hex characters, and
 * either collects them or hands each to a visitor. The plain visitor scan lets an exception end
 * the scan. The "eat exceptions" scans log each failure at debug level and continue; one of them
 * gives up after a set number of failures. A folder that cannot be listed, because listFiles
 * returns null, is treated as empty.
 */
package com.alnodex.common.indexer;

import com.alnodex.common.indexer.fieldtypes.FieldTypeException;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class UuidFolderMonster {

    private static final Logger log =
        Logger.getLogger(UuidFolderMonster.class);

    /**
     * Visits matching folders in listing order; the first exception from the visitor ends the scan
     * and reaches the caller.
     */
    public static void visitUuidDirectories(final File folder,
                                            final UuidFolderVisitor visitor) throws IOException, IndexerException, FieldTypeException {
        final File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (final File potentialUuidFolder : files) {
            if (isUuidFolder(potentialUuidFolder)) {
                visitor.onUuidFolder(potentialUuidFolder);
            }
        }
    }

    /**
     * Places into {@code destination} all of the UUID Folders located in
     * the passed in {@code folder}.
     *
     * @param folder the folder to search for UUID folders
     */
    public static void listUuidDirectories(Collection<File> destination, final File folder) {
        final File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (final File potentialUuidFolder : files) {
            if (isUuidFolder(potentialUuidFolder)) {
                destination.add(potentialUuidFolder);
            }
        }
    }

    /**
     * Visits every matching folder, logging and skipping each exception the visitor throws, with
     * no limit on failures.
     */
    public static void visitUuidDirectoriesEatExceptionsLimitedError(
        final File folder,
        final UuidFolderVisitorEatExceptions visitor) {
        final File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (final File potentialUuidFolder : files) {
            if (isUuidFolder(potentialUuidFolder)) {
                try {
                    visitor.onUuidFolder(potentialUuidFolder);
                } catch (Exception ignore) {
                    log.debug(ignore.getMessage(), ignore);
                }
            }
        }
    }

    /**
     * @param folder The directory to look through for UUID Folders.
     * @param maxErrors The maximum number of errors we will ignore before abandoning the scan.
     */
    public static void visitUuidDirectoriesEatExceptionsLimitedError(
        final File folder,
        final int maxErrors,
        final UuidFolderVisitorEatExceptions visitor) {
        final File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        int errorCount = 0;
        for (final File potentialUuidFolder : files) {
            // The limit is checked before each entry, so with maxErrors 3 the scan stops at the
            // entry after the third failure. A maxErrors of 0 or less stops before anything is
            // visited. Entries that are not UUID folders count toward neither.
            if (errorCount >= maxErrors) {
                log.debug("Too many errors for " + folder.toString() + ". Aborting.");
                return;
            }
            if (isUuidFolder(potentialUuidFolder)) {
                try {
                    visitor.onUuidFolder(potentialUuidFolder);
                } catch (Exception ignore) {
                    log.debug(ignore.getMessage(), ignore);
                    errorCount++;
                }
            }
        }
    }

    /**
     * A name must qualify and the entry must be a directory, so plain files with hex names are
     * skipped.
     */
    private static boolean isUuidFolder(final File file) {
        if (file.isDirectory() && isUuid(file.getName())) {
            return true;
        }
        return false;
    }

    /**
     * Accepts only strings of exactly 32 characters from 0-9 and lowercase a-f. For example,
     * "0123456789abcdef0123456789abcdef" passes, while a dashed 36-character form or uppercase hex
     * fails.
     */
    public static boolean isUuid(final String potentialUuid) {
        if (StringUtils.isEmpty(potentialUuid)) {
            return false;
        }
        if (potentialUuid.length() != 32) {
            return false;
        }
        for (int i = 0; i < potentialUuid.length(); i++) {
            if (!StringUtils.containsAny(potentialUuid.substring(i, i + 1),
                new char[] {
                    '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
                    'a', 'b', 'c', 'd', 'e', 'f'
                })) {
                return false;
            }
        }
        return true;
    }

    public interface UuidFolderVisitor {

        void onUuidFolder(File uuidFolder) throws IOException, IndexerException, FieldTypeException;
    }

    /**
     * Visitor for the exception-tolerant scans; anything it throws is logged and the scan moves
     * on.
     */
    public interface UuidFolderVisitorEatExceptions {

        void onUuidFolder(File uuidFolder) throws Exception;
    }

}
