// Stand-in for Jira's RateLimitingLogger: a log4j logger that prints stack traces only for its first errors.
package com.atlassian.jira.util.log;

import org.apache.log4j.Logger;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Messages always go to the log; after {@value #MAX_STACK_TRACES} errors with a throwable only the
 * throwable's text is added.
 */
public class RateLimitingLogger {

    static final int MAX_STACK_TRACES = 20;

    private final Logger delegate;
    private final AtomicInteger stackTraces = new AtomicInteger();

    public RateLimitingLogger(Class<?> clazz) {
        this.delegate = Logger.getLogger(clazz);
    }

    public void error(String message) {
        delegate.error(message);
    }

    public void error(String message, Throwable t) {
        if (stackTraces.incrementAndGet() <= MAX_STACK_TRACES) {
            delegate.error(message, t);
        } else {
            delegate.error(message + " (" + t + ")");
        }
    }

    public void warn(String message) {
        delegate.warn(message);
    }

    public void warn(String message, Throwable t) {
        delegate.warn(message, t);
    }

    public void debug(String message) {
        delegate.debug(message);
    }

    public void debug(String message, Throwable t) {
        delegate.debug(message, t);
    }
}
