/*
 * Remembers commits by sha and timestamp so a caller can check whether a commit was seen before.
 * trackCommit inserts a row; isCommitTracked reports whether a row with both values exists.
 */
package com.galdatix.jira.git.ao.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.common.collect.ImmutableMap;
import com.galdatix.jira.git.ao.model.UntrackedCommitNotification;

import net.java.ao.Query;

public class UntrackedCommitNotificationDaoImpl implements UntrackedCommitNotificationDao {
    private final ActiveObjects ao;

    public UntrackedCommitNotificationDaoImpl(ActiveObjects ao)
    {
        this.ao = ao;
    }

    @Override
    public void trackCommit(String commit, int commitTime)
    {
        ImmutableMap.Builder<String, Object> parameters = ImmutableMap.<String, Object>builder()
                .put("COMMIT", commit)
                .put("COMMIT_TIME", commitTime);
        // Both columns are set in the create call itself. No lookup comes first, so tracking the
        // same commit twice inserts a second row.
        ao.create(UntrackedCommitNotification.class, parameters.build());
    }

    @Override
    public boolean isCommitTracked(String commit, int commitTime)
    {
        UntrackedCommitNotification notification = find(commit, commitTime);

        return null != notification;
    }

    private UntrackedCommitNotification find(String fullSha, int timestamp) {
        // Both values must match, so the same sha recorded with a different timestamp counts as
        // untracked.
        Query query = Query.select().where(
                "COMMIT = ? AND COMMIT_TIME = ?", fullSha, timestamp);
        UntrackedCommitNotification[] result = ao.find(UntrackedCommitNotification.class, query);

        return result.length > 0 ? result[0] : null;
    }
}
