/*
 * Pairs a repository id with a user id string in table RepoWatchers, each indexed separately. No
 * unique constraint is declared on the pair.
 */
package com.galdatix.jira.git.ao.model;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.Table;

@Preload
@Table("RepoWatchers")
public interface RepoWatcherEntry 
    extends Entity
{
    @Indexed
    public void setRepositoryId(Integer repositoryId);
    public Integer getRepositoryId();

    @Indexed
    public void setUserId(String userId);
    public String getUserId();
}
