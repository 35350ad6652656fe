// Stand-in for com.atlassian.cache.CacheSettingsBuilder: builds CacheSettings.
package com.atlassian.cache;

import java.util.concurrent.TimeUnit;

public class CacheSettingsBuilder {
    private Long expireAfterAccess;
    private Long expireAfterWrite;
    private Integer maxEntries;
    private Boolean flushable;
    private Boolean local;

    public CacheSettingsBuilder() {
    }

    public CacheSettingsBuilder expireAfterAccess(long expireAfter, TimeUnit timeUnit) {
        this.expireAfterAccess = timeUnit.toMillis(expireAfter);
        return this;
    }

    public CacheSettingsBuilder expireAfterWrite(long expireAfter, TimeUnit timeUnit) {
        this.expireAfterWrite = timeUnit.toMillis(expireAfter);
        return this;
    }

    public CacheSettingsBuilder maxEntries(int maxEntries) {
        this.maxEntries = maxEntries;
        return this;
    }

    public CacheSettingsBuilder flushable() {
        this.flushable = true;
        return this;
    }

    public CacheSettingsBuilder local() {
        this.local = true;
        return this;
    }

    public CacheSettings build() {
        final Long access = expireAfterAccess;
        final Long write = expireAfterWrite;
        final Integer entries = maxEntries;
        final Boolean isFlushable = flushable;
        final Boolean isLocal = local;
        return new CacheSettings() {
            @Override
            public Long getExpireAfterAccess() {
                return access;
            }

            @Override
            public Long getExpireAfterWrite() {
                return write;
            }

            @Override
            public Integer getMaxEntries() {
                return entries;
            }

            @Override
            public Boolean getFlushable() {
                return isFlushable;
            }

            @Override
            public Boolean getLocal() {
                return isLocal;
            }
        };
    }
}
