/*
 * Same review comment record as ReviewComment, stored in table ReviewCommentV2, with the text and
 * time columns named commentText and commentTime. The filename is indexed, so comments can be
 * found per file.
 */
package com.galdatix.jira.git.ao.model;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table("ReviewCommentV2")
public interface ReviewCommentV2
    extends Entity
{
    /**
     * Boxed and not NotNull, so the comment may stand alone without a pull request.
     */
    public Integer getPullRequestId();
    public void setPullRequestId(Integer pullQueqest_id);

    @NotNull
    public int getRepoId();
    public void setRepoId(int repoId);

    @NotNull
    public String getCommit();
    public void setCommit(String commit);

    /**
     * Nullable line numbers allow a comment anchored only to the old side, only to the new side,
     * or to both.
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

    /**
     * Unlimited length lets long comment bodies fit, and NotNull makes the database reject a row
     * without text.
     */
    @NotNull
    @StringLength(StringLength.UNLIMITED)
    public String getCommentText();
    public void setCommentText(String commentText);

    @NotNull
    public Date getCommentTime();
    public void setCommentTime(Date date);

    /**
     * Populated when the comment is used to create a JIRA issue
     */
    public Long getCreatedIssueId();
    public void setCreatedIssueId(Long issueId);

}
