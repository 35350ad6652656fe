/*
 * Reads a JGit cursor's "db" field by reflection, calls that object's no-argument getDirectory,
 * and returns the result only if it is a File. A missing member, a null along the way or a
 * reflective failure yields null, logged at debug level, so callers must handle a missing
 * directory.
 */
package com.alnodex.common.git.blobmanagement;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.annotation.Nullable;

import org.apache.log4j.Logger;

/**
 * Finds the objects folder behind a JGit WindowCursor (a package-private class whose "db" field
 * holds the object database) by reflection.
 */
class FileFromWindowCursor {

    private static final Logger log = Logger.getLogger(FileFromWindowCursor.class);

    /**
     * The objects directory of the cursor's database, or null when it can't be found.
     */
    @Nullable
    static File getDirectoryFromWindowCursor(@Nullable Object windowCursor) {
        if (windowCursor == null) {
            return null;
        }
        try {
            final Field dbField = findField(windowCursor.getClass(), "db");
            if (dbField == null) {
                return null;
            }
            // The field is not public, so access has to be opened first; a refusal throws a
            // RuntimeException, which is caught below.
            dbField.setAccessible(true);
            final Object db = dbField.get(windowCursor);
            if (db == null) {
                return null;
            }
            final Method getDirectory = findMethod(db.getClass(), "getDirectory");
            if (getDirectory == null) {
                return null;
            }
            getDirectory.setAccessible(true);
            final Object dir = getDirectory.invoke(db);
            return dir instanceof File ? (File) dir : null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            log.debug("Can't find the objects directory of " + windowCursor.getClass().getName(), e);
            return null;
        }
    }

    @Nullable
    private static Field findField(Class<?> type, String name) {
        // getDeclaredField sees only the members declared by one class, so the search walks up the
        // superclasses until getSuperclass returns null.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                // look further up
            }
        }
        return null;
    }

    @Nullable
    private static Method findMethod(Class<?> type, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                // Only a method without parameters is found, which matches the argument-less
                // invoke above.
                return c.getDeclaredMethod(name);
            } catch (NoSuchMethodException e) {
                // look further up
            }
        }
        return null;
    }
}
