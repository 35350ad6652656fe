/*
 * Base for work run by AsyncProcessorImpl: it is Observable so the processor can receive its queue
 * events, it is identified to callers by a UUID, and it is compared by repoId.
 */
package com.galdatix.jira.git.async;

import java.util.Observable;
import java.util.UUID;

public abstract class AsyncTask extends Observable implements Runnable {

    public static enum EVENT_TYPE {QUEUED, DEQUEUED}

    Integer repoId;
    private UUID uuid;

    public AsyncTask(Integer repoId) {
        this(repoId, null);
    }

    public AsyncTask(Integer repoId, UUID uuid) {
        // A null UUID is replaced by a random one, so getUuid never returns null.
        this.uuid = uuid == null ? UUID.randomUUID() : uuid;
        this.repoId = repoId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AsyncTask that = (AsyncTask) o;

        // Equality uses only the exact class and repoId, so two tasks of one class for the same
        // repository are equal even with different UUIDs.
        return repoId != null ? repoId.equals(that.repoId) : that.repoId == null;
    }

    @Override
    public int hashCode() {
        int result = repoId != null ? repoId.hashCode() : 0;
        return result;
    }

    public Integer getRepoId() {
        return repoId;
    }

    public UUID getUuid() {
        return uuid;
    }

    /**
     * The repository being processed at this moment, which can differ from repoId.
     */
    abstract Integer getCurrentProcessingRepoId();

    /**
     * Called by addTask just before submission; empty here.
     */
    void onQueued() {
    }
}
