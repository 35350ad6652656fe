/*
 * Same pull request record as PullRequestEntry, stored in table PullRequestV2, with the endpoints
 * named fromRef and toRef. Only state has a setter, so every other NotNull column must be given at
 * creation.
 */
package com.galdatix.jira.git.ao.model;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Preload
@Table("PullRequestV2")
public interface PullRequestEntryV2
    extends Entity
{
    public enum ConfType {BRANCH};
    public enum State {OPEN, CLOSED};

    @NotNull
    public Long getIssueId();

    @NotNull
    public Integer getRepoId();

    @NotNull
    public ConfType getFromType();

    @NotNull
    public String getFromRef();

    @NotNull
    public ConfType getToType();

    @NotNull
    public String getToRef();

    @NotNull
    public State getState();
    public void setState(State state);

    @NotNull
    public String getAuthor();

    @NotNull
    public Date getCreateTime();
}
