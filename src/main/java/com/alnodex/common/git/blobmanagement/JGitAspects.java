/*
 * Weaves around JGit's loose-object lookup, delta application, pack collision checking and
 * WindowCursor open/size calls so that objects whose files BinaryFileManager reports as removed
 * still resolve. The static active flag gates every advice; when it is off the intercepted methods
 * run unchanged. The one exception is that a MissingObjectException from open or getObjectSize
 * still falls back to a placeholder. Placeholders are EmptyObjectLoader instances built from one
 * of two message templates and the object id. The SELF and SIZE functions decide whether the
 * caller gets the loader itself or its size.
 */
package com.alnodex.common.git.blobmanagement;

import com.google.common.base.Function;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;

import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.ObjectLoader;

/**
 * Intercepts JGit object access so that removed loose objects are served as placeholder content.
 */
@Aspect
public class JGitAspects {

    /**
     * Public switch read by every advice on each call; AtomicBoolean lets another thread flip it
     * without locking.
     */
    public static AtomicBoolean active = new AtomicBoolean(false);

    /**
     * Template for placeholders served while active; both templates are volatile so a setter on
     * one thread is seen by intercepted JGit calls on others.
     */
    private static volatile String emptyContentTemplateMessage = "File content $objectId";

    /**
     * Used only after the real call has already thrown MissingObjectException.
     */
    private static volatile String contentLoadErrorTemplateMessage = "Failed to load file content $objectId. Possible cause: it was deleted by recently activated 'Discard cloned files' feature";

    /**
     * Directory handed to BinaryFileManager when a removed loose object's file is swapped out;
     * stays null until setBaseDir is called.
     */
    private static volatile String baseDir;

    public static void setBaseDir(String baseDir) {
        JGitAspects.baseDir = baseDir;
    }

    public static void setContentLoadErrorTemplateMessage(String contentLoadErrorTemplateMessage) {
        JGitAspects.contentLoadErrorTemplateMessage = contentLoadErrorTemplateMessage;
    }

    public static void setEmptyContentTemplateMessage(String emptyContentTemplateMessage) {
        JGitAspects.emptyContentTemplateMessage = emptyContentTemplateMessage;
    }

    /**
     * Returns the placeholder loader unchanged, matching the loader result of WindowCursor.open.
     */
    private static final Function<ObjectLoader, ObjectLoader> SELF = new Function<ObjectLoader, ObjectLoader>() {
        @Override
        public ObjectLoader apply(@Nullable final ObjectLoader objectLoader) {
            return objectLoader;
        }
    };

    /**
     * Gives the placeholder's size for getObjectSize, boxed to Long because the advice returns
     * Object.
     */
    private static final Function<ObjectLoader, Long> SIZE = new Function<ObjectLoader, Long>() {
        @Override
        public Long apply(@Nullable final ObjectLoader objectLoader) {
            return objectLoader.getSize();
        }
    };

    @Around("aop1()")
    public Object intercept1(final ProceedingJoinPoint joinPoint) throws IOException, Throwable {
        // The original lookup always runs first; only its File result may be replaced.
        final File file = (File) joinPoint.proceed();
        if (!active.get()) {
            return file;
        }
        // An existing file is returned as is, so the substitution applies only to missing files of
        // removed objects.
        if (file.exists()) {
            return file;
        }

        if (BinaryFileManager.objectIsRemoved(file)) {
            return BinaryFileManager.getOrCreateEmptyBlobFile(baseDir);
        }

        return file;
    }

    @Around("aop2()")
    public Object intercept2(final ProceedingJoinPoint joinPoint) throws Throwable {
        if (!active.get()) {
            return joinPoint.proceed();
        }

        // While active, a delta that JGit rejects with IllegalArgumentException yields empty
        // content instead of failing the read.
        try {
            return joinPoint.proceed();
        } catch (IllegalArgumentException e) {
            return new byte[0];
        }
    }

    @Around("aop3()")
    public Object intercept3(final ProceedingJoinPoint joinPoint) throws Throwable {
        if (!active.get()) {
            return joinPoint.proceed();
        }

        // While active the collision check is skipped and the original method is not run at all.
        return false;
    }

    @Around("aop4()")
    public Object intercept4(final ProceedingJoinPoint joinPoint) throws Throwable {
        return interceptFor(joinPoint, SELF);
    }

    @Around("aop5()")
    public Object intercept5(final ProceedingJoinPoint joinPoint) throws Throwable {
        return interceptFor(joinPoint, SIZE);
    }

    /**
     * Two-stage fallback: with active on, a removed object is answered before JGit is asked.
     * Otherwise JGit runs, and only a MissingObjectException triggers a second removal check with
     * the error template; that second check ignores the active flag. The raw Function lets one
     * helper return either a loader or a Long.
     */
    private Object interceptFor(final ProceedingJoinPoint joinPoint, final Function extractData) throws Throwable {
        EmptyObjectLoader objectLoader = getEmptyObjectReaderIfNeeded(joinPoint);
        if (objectLoader == null) {
            try {
                return joinPoint.proceed();
            } catch (final MissingObjectException ex) {
                objectLoader = getEmptyObjectReader(joinPoint, contentLoadErrorTemplateMessage);
                if (objectLoader == null) {
                    // Objects that were not removed keep JGit's original exception.
                    throw ex;
                }
                return extractData.apply(objectLoader);
            }
        } else {
            return extractData.apply(objectLoader);
        }
    }

    private static EmptyObjectLoader getEmptyObjectReader(final ProceedingJoinPoint joinPoint, final String templateMessage) throws Throwable {
        final Object[] args = joinPoint.getArgs();
        // Only two-argument calls are handled, with the first argument taken as the object id; for
        // any other arity null is returned and the caller proceeds normally.
        if (args != null && args.length == 2) {
            final File directory = FileFromWindowCursor.getDirectoryFromWindowCursor(joinPoint.getTarget());
            // Without an object directory resolved from the cursor there is no path to check, so
            // no placeholder is made.
            if (directory == null) {
                return null;
            }

            final AnyObjectId objectId = (AnyObjectId) args[0];
            if (BinaryFileManager.objectIsRemoved(fileFor(directory, objectId))) {
                return new EmptyObjectLoader(templateMessage, objectId);
            }
        }
        return null;
    }

    private static EmptyObjectLoader getEmptyObjectReaderIfNeeded(final ProceedingJoinPoint joinPoint) throws Throwable {
        if (!active.get()) {
            return null;
        }
        return getEmptyObjectReader(joinPoint, emptyContentTemplateMessage);
    }

    /**
     * Maps an id to its loose-object path: the first two hex characters name the fan-out directory
     * and the rest the file, e.g. id 3fa0c1... under dir gives dir/3f/a0c1...
     */
    private static File fileFor(final File directory, final AnyObjectId objectId) {
        final String n = objectId.name();
        final String d = n.substring(0, 2);
        final String f = n.substring(2);
        return new File(new File(directory, d), f);
    }

    @Pointcut("execution(* org.eclipse.jgit.internal.storage.file.ObjectDirectory.fileFor(..))")
    public void aop1() {
    }

    @Pointcut("execution(* org.eclipse.jgit.internal.storage.pack.BinaryDelta.apply(..))")
    public void aop2() {
    }

    @Pointcut("execution(* org.eclipse.jgit.transport.PackParser.isCheckObjectCollisions(..))")
    public void aop3() {
    }

    @Pointcut("execution(* org.eclipse.jgit.internal.storage.file.WindowCursor.open(..))")
    public void aop4() {
    }

    @Pointcut("execution(* org.eclipse.jgit.internal.storage.file.WindowCursor.getObjectSize(..))")
    public void aop5() {
    }

    public static com.alnodex.common.git.blobmanagement.JGitAspects aspectOf() {
        // Fails with the captured static-initialisation error when the instance could not be
        // created.
        if (com.alnodex.common.git.blobmanagement.JGitAspects.singletonInstance == null) {
            throw new NoAspectBoundException("com.alnodex.common.git.blobmanagement.JGitAspects", com.alnodex.common.git.blobmanagement.JGitAspects.initFailureCause);
        }
        return com.alnodex.common.git.blobmanagement.JGitAspects.singletonInstance;
    }

    public static boolean hasAspect() {
        if (com.alnodex.common.git.blobmanagement.JGitAspects.singletonInstance != null) {
            return true;
        }
        return false;
    }

    static private Throwable initFailureCause;

    static {
        // Creation errors are stored instead of thrown, so loading the class does not fail; they
        // surface later through aspectOf.
        try {
            postClinit();
        } catch (Throwable initFailureCause) {
            com.alnodex.common.git.blobmanagement.JGitAspects.initFailureCause = initFailureCause;
        }
    }

    /**
     * Must stay without an initializer: one here would run after the static block and overwrite
     * the instance it created.
     */
    public static JGitAspects singletonInstance;

    private static void postClinit() {
        com.alnodex.common.git.blobmanagement.JGitAspects.singletonInstance = new JGitAspects();
    }
}
