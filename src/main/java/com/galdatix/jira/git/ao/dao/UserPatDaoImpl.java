/*
 * Keeps per-user, per-repository token rows in ActiveObjects. setPat is the single write path: it
 * creates, updates or deletes the row for a user and repository pair depending on whether one
 * exists and whether the new token is empty. Bulk removals by repository or by user run as one SQL
 * delete. The distinct-id methods stream only the columns they need into a set.
 */
package com.galdatix.jira.git.ao.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.galdatix.jira.git.ao.model.UserPatEntry;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.java.ao.Query;

import org.apache.commons.lang.StringUtils;

public class UserPatDaoImpl implements UserPatDao
{
    private final ActiveObjects ao;

    public UserPatDaoImpl(ActiveObjects ao)
    {
        this.ao = ao;
    }

    @Override
    public UserPatEntry getById(int id)
    {
        return ao.get(UserPatEntry.class, id);
    }

    @Override
    public List<UserPatEntry> getPats(Long userId)
    {
        Query query = Query.select().where("USER_ID = ?", userId);
        UserPatEntry[] repositories = ao.find(UserPatEntry.class, query);
        return Arrays.asList(repositories);
    }

    @Override
    public UserPatEntry getPat(Long userId, Integer repoId)
    {
        Query query = Query.select().where("USER_ID = ? AND REPO_ID = ?", userId, repoId);
        UserPatEntry[] pats = ao.find(UserPatEntry.class, query);
        // With duplicate rows for one pair only the first is returned; no row gives null.
        return pats.length == 0 ? null : pats[0];
    }

    @Override
    public void setPat(Long userId, Integer repoId, String pat)
    {
        UserPatEntry entry = getPat(userId, repoId);

        if(entry == null)
        {
            // isEmpty is true for both null and "", so neither creates a row.
            if(StringUtils.isEmpty(pat))
            {
                return;
            }

            HashMap<String, Object> params = new HashMap<>();
            params.put("USER_ID", userId);
            params.put("REPO_ID", repoId);
            params.put("PAT", pat);
            ao.create(UserPatEntry.class, params);
        }
        else
        {
            // An empty token removes the stored entry
            if(StringUtils.isEmpty(pat))
            {
                ao.delete(entry);
                return;
            }

            // User and repository are written back with the values the row was matched on, so only
            // the token really changes.
            entry.setUserId(userId);
            entry.setRepoId(repoId);
            entry.setPat(pat);
            entry.save();
        }
    }

    @Override
    public void removeByRepoId(Integer repoId)
    {
        // deleteWithSQL removes all matching rows in one statement without loading them; a
        // repository with no tokens deletes nothing.
        ao.deleteWithSQL(UserPatEntry.class, "REPO_ID = ?", repoId);
    }

    @Override
    public void removeByUserId(Long userId)
    {
        ao.deleteWithSQL(UserPatEntry.class, "USER_ID = ?", userId);
    }

    @Override
    public Set<Long> getUserIdsDistinct()
    {
        final Set<Long> res = new HashSet<>();
        // Only ID and USER_ID are selected, and the set drops repeats, so rows for users 7, 7 and
        // 9 give {7, 9}.
        ao.stream(
                UserPatEntry.class,
                Query.select("ID, USER_ID"),
                entry -> res.add(entry.getUserId()));

        return res;
    }

    @Override
    public Set<Integer> getRepositoryIdsDistinct()
    {
        final Set<Integer> res = new HashSet<>();
        // As with users, three rows for repositories 3, 3 and 5 collapse to {3, 5}.
        ao.stream(
                UserPatEntry.class,
                Query.select("ID, REPO_ID"),
                entry -> res.add(entry.getRepoId()));

        return res;
    }
}
