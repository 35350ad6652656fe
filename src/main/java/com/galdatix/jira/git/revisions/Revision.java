package com.galdatix.jira.git.revisions;

/**
 *
 * A revision that belongs to a repository
 */
public interface Revision
{
    /**
     * The repository in which this revision lives.
     * There can be multiple repositories, each with their own revisions. This field allows us to find out which repo
     * a particular revision lives against.
     * @return  the repository this revision is in.
     */
    public abstract int getRepositoryId();
}
