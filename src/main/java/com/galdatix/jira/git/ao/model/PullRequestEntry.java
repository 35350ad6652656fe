/*
 * Records a pull request between two branches, tied to an issue and a repository, in table
 * PullRequest. Every getter is NotNull, but only from, to and state have setters, so the other
 * columns must be supplied when the row is created.
 */
package com.galdatix.jira.git.ao.model;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Preload
@Table("PullRequest")
@Deprecated
public interface PullRequestEntry 
    extends Entity
{
    /**
     * BRANCH is the only endpoint kind, so fromType and toType can hold nothing else.
     */
    public enum ConfType {BRANCH};
    public enum State {OPEN, CLOSED};

    @NotNull
    public Long getIssueId();

    @NotNull
    public Integer getRepoId();

    @NotNull
    public ConfType getFromType();

    @NotNull
    public String getFrom();
    public void setFrom(String from);

    @NotNull
    public ConfType getToType();

    @NotNull
    public String getTo();
    public void setTo(String to);

    @NotNull
    public State getState();
    public void setState(State state);

    @NotNull
    public String getAuthor();

    @NotNull
    public Date getCreateTime();
}
