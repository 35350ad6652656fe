/*
 * Contract for storing one token per user and repository, removing tokens in bulk and listing the
 * distinct users and repositories that have any.
 */
package com.galdatix.jira.git.ao.dao;

import com.galdatix.jira.git.ao.model.UserPatEntry;

import java.util.List;
import java.util.Set;

public interface UserPatDao
{
    UserPatEntry getById(int id);

    List<UserPatEntry> getPats(Long userId);

    UserPatEntry getPat(Long userId, Integer repoId);

    void setPat(Long userId, Integer repoId, String pat);

    void removeByRepoId(Integer repoId);

    void removeByUserId(Long userId);

    Set<Long> getUserIdsDistinct();

    Set<Integer> getRepositoryIdsDistinct();
}
