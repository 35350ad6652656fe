package com.galdatix.jira.git.utils;

/**
 * Source of the current time in milliseconds.
 */
public interface Clock {
    /**
     * Milliseconds, unlike RevCommit commit times, which are whole seconds.
     */
    long getCurrentMilliseconds();
}
