/*
 * Stores one comment placed on a file line at a given commit of a repository, optionally tied to a
 * pull request id. The type is marked deprecated. The text may be of unlimited length, and the
 * filename is indexed for lookup by file.
 */
package com.galdatix.jira.git.ao.model;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;

@Preload
@Deprecated
public interface ReviewComment 
    extends Entity
{
    /**
     * Boxed and not NotNull, so a comment need not belong to a pull request.
     */
    public Integer getPullRequestId();
    public void setPullRequestId(Integer pullQueqest_id);

    /**
     * A primitive int, unlike the boxed pull request id, so the Java side never sees null here.
     */
    @NotNull
    public int getRepoId();
    public void setRepoId(int repoId);

    @NotNull
    public String getCommit();
    public void setCommit(String commit);

    /**
     * Both line numbers are nullable, so a comment can point at the old side of the change, the
     * new side, or both.
     */
    public Long getOldLineNumber();
    public void setOldLineNumber(Long oldLineNumber);

    public Long getNewLineNumber();
    public void setNewLineNumber(Long newLineNumber);

    /**
     * Name of the file, including its path, 
     * on which the comment appears.
     */ 
    @NotNull
    @Indexed
    public String getFilename();
    public void setFilename(String filename);
    
    @NotNull
    public String getAuthor();
    public void setAuthor(String author);

    @NotNull
    @StringLength(StringLength.UNLIMITED)
    public String getText();
    public void setText(String text);

    @NotNull
    public Date getTime();
    public void setTime(Date date);

    /**
     * Populated when the comment is used to create a JIRA issue
     */
    public Long getCreatedIssueId();
    public void setCreatedIssueId(Long issueId);

}
