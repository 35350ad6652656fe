/*
 * Checked migration exception for an id that breaks the expected sequence. It stores the bound and
 * the repository id, and exposes the repository id.
 */
package com.galdatix.jira.git.exception.internal;

public class MigrationNonSequentialAutoincrementException extends Exception {
    private int id;
    private int repoId;

    public MigrationNonSequentialAutoincrementException(int id, int repoId) {
        this.id = id;
        this.repoId = repoId;
    }

    @Override
    public String getMessage() {
        // With id 5 and repoId 9, the message ends "...not greater then 5, but was 9."
        return "It was expected autoincrement is sequential and next id is not greater then " + id + ", but was " + repoId + ".";
    }

    public int getRepoId() {
        return repoId;
    }
}
