/*
 * Checked migration exception that prints both stored ids in a fixed message; for example, 5 and 9
 * give "...not greater then 5, but was 9."
 */
package com.galdatix.jira.git.exception.internal;

public class MigrationInfiniteLoopException extends Exception {

    private int autoincermentId;
    private int repoId;

    public MigrationInfiniteLoopException(int autoincermentId, int repoId) {
        this.autoincermentId = autoincermentId;
        this.repoId = repoId;
    }

    @Override
    public String getMessage() {
        return "It was expected autoincrement is sequential and next id is not greater then " + autoincermentId + ", but was " + repoId + ".";
    }

}
