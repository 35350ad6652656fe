/*
 * Keeps repository-to-user watch rows in ActiveObjects. Each watch is one row holding a repository
 * id and a user id string. Lookups filter on those two columns. Bulk removal for a repository
 * first finds the rows and then deletes them. stream walks the whole table and passes each row id
 * to the caller.
 */
package com.galdatix.jira.git.ao.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.galdatix.jira.git.ao.model.RepoWatcherEntry;

import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;

public class RepositoryWatcherDaoImpl implements RepositoryWatcherDao
{
    private final ActiveObjects ao;

    public RepositoryWatcherDaoImpl(ActiveObjects ao)
    {
        this.ao = ao;
    }

    @Override
    public RepoWatcherEntry get(Integer id)
    {
        return ao.get(RepoWatcherEntry.class, id);
    }

    @Override
    public RepoWatcherEntry[] getByRepositoryId(Integer repoId)
    {
        Query query = Query.select().where("REPOSITORY_ID = ?", repoId);

        return ao.find(RepoWatcherEntry.class, query);
    }

    @Override
    public RepoWatcherEntry getByRepositoryIdAndUserId(Integer repoId, String userId)
    {
        Query query = Query.select().where("REPOSITORY_ID = ? AND USER_ID = ?", repoId, userId);

        RepoWatcherEntry[] entries = ao.find(RepoWatcherEntry.class, query);
        // When several rows share the pair, only the first returned by the query is used; no match
        // gives null.
        if(entries != null && entries.length > 0)
        {
            return entries[0];
        }

        return null;
    }

    @Override
    public void create(Integer repoId, String userId)
    {
        // No lookup comes before the insert, so creating the same pair twice stores two rows.
        RepoWatcherEntry entry = ao.create(RepoWatcherEntry.class);

        entry.setRepositoryId(repoId);
        entry.setUserId(userId);
        entry.save();
    }

    @Override
    public void delete(RepoWatcherEntry... entry)
    {
        ao.delete(entry);
    }

    @Override
    public void deleteByRepositoryId(Integer repoId)
    {
        // The matching rows are loaded first and then removed in one delete call; an empty result
        // deletes nothing.
        ao.delete(getByRepositoryId(repoId));
    }

    @Override
    public void stream(final StreamCallback callback)
    {
        Query query = Query.select();
        // The select has no filter, so every watch row's id is passed to the callback, one row at
        // a time.
        ao.stream(RepoWatcherEntry.class, query, new EntityStreamCallback<RepoWatcherEntry, Integer>()
        {
            @Override
            public void onRowRead(RepoWatcherEntry projectMappingEntry)
            {
                callback.call(projectMappingEntry.getID());
            }
        });
    }
}
