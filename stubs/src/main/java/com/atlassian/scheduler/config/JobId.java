// Stand-in for com.atlassian.scheduler.config.JobId: a key made from a string.
package com.atlassian.scheduler.config;

public final class JobId {
    private final String id;

    private JobId(String id) {
        if (id == null) {
            throw new IllegalArgumentException("id");
        }
        this.id = id;
    }

    public static JobId of(String id) {
        return new JobId(id);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof JobId && id.equals(((JobId) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
