/*
 * Contract for noting a commit, identified by sha and timestamp, and checking whether it was
 * noted.
 */
package com.galdatix.jira.git.ao.dao;

public interface UntrackedCommitNotificationDao {

    void trackCommit(String fullSha, int timestamp);

    boolean isCommitTracked(String fullSha, int timestamp);
}
