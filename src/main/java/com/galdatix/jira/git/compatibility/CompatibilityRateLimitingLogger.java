/*
 * Logs error and debug messages through a Jira RateLimitingLogger without binding at compile time
 * to the parameter type of its methods. The static initializer looks up each of the four methods
 * once by reflection, trying a String parameter first and an Object parameter second. The public
 * methods then invoke whichever method was found, on a logger created per instance. Lookup and
 * call failures go to standard error instead of propagating, so logging never throws to the
 * caller.
 */
package com.galdatix.jira.git.compatibility;

import com.atlassian.jira.util.log.RateLimitingLogger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CompatibilityRateLimitingLogger {

    private static final Method ERROR_METHOD_WITH_IN_MSG_EX;
    private static final Method ERROR_METHOD_WITH_IN_MSG;
    private static final Method DEBUG_METHOD_WITH_IN_MSG_EX;
    private static final Method DEBUG_METHOD_WITH_IN_MSG;
    /**
     * Set to true as soon as any lookup falls back to the Object signature; after that, every call
     * passes the message object itself rather than its toString().
     */
    private static boolean useObj = false;

    static {
        // Each init method may flip useObj, so the flag is settled only once all four lookups
        // below have run.
        ERROR_METHOD_WITH_IN_MSG = initErrorWithMsg();
        ERROR_METHOD_WITH_IN_MSG_EX = initErrorWithMsgAndEx();
        DEBUG_METHOD_WITH_IN_MSG = initDebugWithMsg();
        DEBUG_METHOD_WITH_IN_MSG_EX = initDebugWithMsgAndEx();
    }

    /**
     * getDeclaredMethod sees only methods declared on RateLimitingLogger itself, not inherited
     * ones; a null result means neither overload exists, and later calls then hit a
     * NullPointerException that is caught and printed.
     */
    private static Method initErrorWithMsg() {
        try {
            return RateLimitingLogger.class.getDeclaredMethod("error", String.class);
        } catch (NoSuchMethodException e) {
            try {
                useObj = true;
                return RateLimitingLogger.class.getDeclaredMethod("error", Object.class);
            } catch (NoSuchMethodException e1) {
                System.err.println("RateLimitingLogger.error(String/Object) method hasn't been found");
            }
            return null;
        }
    }

    private static Method initErrorWithMsgAndEx() {
        try {
            return RateLimitingLogger.class.getDeclaredMethod("error", String.class, Throwable.class);
        } catch (NoSuchMethodException e) {
            try {
                useObj = true;
                return RateLimitingLogger.class.getDeclaredMethod("error", Object.class, Throwable.class);
            } catch (NoSuchMethodException e1) {
                System.err.println("RateLimitingLogger.error(String/Object, Throwable) method hasn't been found");
            }
        }
        return null;
    }
    
    private static Method initDebugWithMsg() {
        try {
            return RateLimitingLogger.class.getDeclaredMethod("debug", String.class);
        } catch (NoSuchMethodException e) {
            try {
                useObj = true;
                return RateLimitingLogger.class.getDeclaredMethod("debug", Object.class);
            } catch (NoSuchMethodException e1) {
                System.err.println("RateLimitingLogger.error(String/Object) method hasn't been found");
            }
            return null;
        }
    }

    private static Method initDebugWithMsgAndEx() {
        try {
            return RateLimitingLogger.class.getDeclaredMethod("debug", String.class, Throwable.class);
        } catch (NoSuchMethodException e) {
            try {
                useObj = true;
                return RateLimitingLogger.class.getDeclaredMethod("debug", Object.class, Throwable.class);
            } catch (NoSuchMethodException e1) {
                System.err.println("RateLimitingLogger.error(String/Object, Throwable) method hasn't been found");
            }
        }
        return null;
    }

    private RateLimitingLogger innerLogger;

    /**
     * Each instance wraps its own RateLimitingLogger built for the given class.
     */
    public CompatibilityRateLimitingLogger(Class clazz) {
        innerLogger = new RateLimitingLogger(clazz);
    }

    /**
     * Converts the message to a String unless useObj is set; a null message in that case, or a
     * missing method, raises NullPointerException, which is caught and printed with the other
     * reflection failures.
     */
    public void error(Object message) {
        try {
            ERROR_METHOD_WITH_IN_MSG.invoke(innerLogger, useObj ? message : message.toString());
        } catch (IllegalAccessException | InvocationTargetException | NullPointerException | ClassCastException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same dispatch as error(Object), passing the throwable as the second argument.
     */
    public void error(Object message, Throwable ex) {
        try {
            ERROR_METHOD_WITH_IN_MSG_EX.invoke(innerLogger, useObj ? message : message.toString(), ex);
        } catch (IllegalAccessException | InvocationTargetException | NullPointerException | ClassCastException e) {
            e.printStackTrace();
        }
    }
    
    public void debug(Object message) {
        try {
            DEBUG_METHOD_WITH_IN_MSG.invoke(innerLogger, useObj ? message : message.toString());
        } catch (IllegalAccessException | InvocationTargetException | NullPointerException | ClassCastException e) {
            e.printStackTrace();
        }
    }

    public void debug(Object message, Throwable ex) {
        try {
            DEBUG_METHOD_WITH_IN_MSG_EX.invoke(innerLogger, useObj ? message : message.toString(), ex);
        } catch (IllegalAccessException | InvocationTargetException | NullPointerException | ClassCastException e) {
            e.printStackTrace();
        }
    }

}
