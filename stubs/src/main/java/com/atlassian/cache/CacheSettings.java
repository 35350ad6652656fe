// Stand-in for com.atlassian.cache.CacheSettings: expiry and size limits of a cache (null: not set).
package com.atlassian.cache;

public interface CacheSettings {
    /** Milliseconds, or null. */
    Long getExpireAfterAccess();

    /** Milliseconds, or null. */
    Long getExpireAfterWrite();

    Integer getMaxEntries();

    Boolean getFlushable();

    Boolean getLocal();
}
