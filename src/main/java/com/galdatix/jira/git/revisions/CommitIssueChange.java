/*
 * Holds one log record saying that a commit was linked to ("a") or unlinked from ("d") an issue,
 * and is read from and written to JSON by Jackson. The nested ChangeStr packs the commit hash and
 * the added flag into the single "changeStr" JSON value and checks its format when parsed. isValid
 * decides whether a record is usable. add merges two records with the same hash and issue key, and
 * contradicting flags leave the merged record invalid. Equality and hashing use author, issue key,
 * commit time and changeStr, but not time or repoId.
 */
package com.galdatix.jira.git.revisions;

import com.google.common.annotations.VisibleForTesting;
import com.galdatix.jira.git.exception.params.MissingRequiredParameterException;
import com.galdatix.jira.git.exception.params.WrongParameterValueException;

import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonValue;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class CommitIssueChange {
    public static final boolean ADDED = true;
    public static final boolean DELETED = false;

    Date time;
    String author;
    String issueKey;
    int commitTime;
    ChangeStr changeStr; // "a:" or "d:" followed by the commit hash

    /**
     * Neither constructor sets this, and the NON_NULL inclusion leaves it out of the JSON while it
     * is null.
     */
    Integer repoId;


    /**
     * Holds the commit hash and a flag indicating whether this commit is added into the issue.
     * Stored as one string in JSON: "a:" (added) or "d:" (deleted) followed by the full commit hash.
     *
     * Example: {"changeStr": "a:0766371726e93248cb7eff41f4de269afafaf4f5" ...}
     */
    @JsonSerialize
    public static class ChangeStr {
        /**
         * A Boolean rather than a boolean, so that null can mark a merged record whose flags
         * contradicted each other; isValid rejects such a record.
         */
        String commitHash;
        Boolean isAdded;

        /**
         * Jackson uses this to build the object from the JSON string. The checks run in order: not
         * empty, exactly 42 characters (two-character prefix plus 40-character hash), first
         * character 'a' or 'd', then ':' second. So "a:" plus 40 characters gives isAdded true and
         * those 40 characters as the hash, while an "x:" prefix throws. The hash characters
         * themselves are not checked.
         */
        @JsonCreator
        public ChangeStr(String changeStr) {
            if (StringUtils.isEmpty(changeStr))
                throw new MissingRequiredParameterException("сhangeStr");
            if (changeStr.length() != "d:0766371726e93248cb7eff41f4de269afafaf4f5".length())
                throw new WrongParameterValueException("bbb.gp.codereview.commit-issue-change-str.error.wrong-format");
            char modificationFlag = changeStr.charAt(0);
            if ('a' != modificationFlag && 'd' != modificationFlag)
                throw new WrongParameterValueException("bbb.gp.codereview.commit-issue-change-str.error.wrong-format");
            if (':' != changeStr.charAt(1))
                throw new WrongParameterValueException("bbb.gp.codereview.commit-issue-change-str.error.wrong-format");

            this.commitHash = changeStr.substring(2);
            this.isAdded = 'a' == modificationFlag;
        }

        /**
         * No validation here, so a null value or a hash of any length is accepted.
         */
        public ChangeStr(String commitHash, Boolean isAdded) {
            this.commitHash = commitHash;
            this.isAdded = isAdded;
        }

        /**
         * Writes the object as one string, the inverse of the parsing constructor.
         */
        @JsonValue
        public String getChangeStr() {
            return (isAdded ? "a:" : "d:") + commitHash;
        }

        @Override
        public String toString() {
            return getChangeStr();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ChangeStr changeStr = (ChangeStr) o;

            if (commitHash != null ? !commitHash.equals(changeStr.commitHash) : changeStr.commitHash != null)
                return false;
            return isAdded != null ? isAdded.equals(changeStr.isAdded) : changeStr.isAdded == null;

        }

        @Override
        public int hashCode() {
            int result = commitHash != null ? commitHash.hashCode() : 0;
            result = 31 * result + (isAdded != null ? isAdded.hashCode() : 0);
            return result;
        }
    }

    /**
     * Leaves every field null or zero, including changeStr, for Jackson to fill in through the
     * setters.
     */
    public CommitIssueChange() {}

    /**
     * Parses changeStr through ChangeStr, so a badly formed string throws here.
     */
    @VisibleForTesting
    public CommitIssueChange(Date time, String author, String issueKey, String changeStr, int commitTime) {
        this.time = time;
        this.author = author;
        this.issueKey = issueKey;
        this.changeStr = new ChangeStr(changeStr);
        this.commitTime = commitTime;
    }

    @VisibleForTesting
    public CommitIssueChange(Date time, String author, String issueKey, String commitHash, boolean isAdded, int commitTime) {
        this.time = time;
        this.author = author;
        this.issueKey = issueKey;
        this.changeStr = new ChangeStr(commitHash, isAdded);
        this.commitTime = commitTime;
    }

    /**
     * commitTime and repoId are not checked, so a record with commitTime 0 can still be valid.
     */
    public boolean isValid() {
        return time != null &&
               changeStr != null &&
               changeStr.commitHash != null &&
               changeStr.isAdded != null &&
               !StringUtils.isEmpty(author) &&
               !StringUtils.isEmpty(issueKey);
    }

    /**
     * Applied to entries with same hash and issue key.
     * Merges <code>this</code> and given object into the single change and returns.
     */
    public CommitIssueChange add(CommitIssueChange change2) {
        assert changeStr.commitHash.equals(change2.changeStr.commitHash);
        assert issueKey.equals(change2.issueKey);

        // If this flag is null, it takes the other record's flag; if the two flags differ, the XOR
        // is true and the flag becomes null; if they match, nothing changes. When folded in file
        // order, a, d, a ends as a, because the third record refills the null left by the first
        // two.
        if (changeStr.isAdded == null)
            changeStr.isAdded = change2.changeStr.isAdded;
        else if (changeStr.isAdded ^ change2.changeStr.isAdded)
            changeStr.isAdded = null; // conflicting changes make the merged change invalid

        // Returns this record, changed in place; its time and author are kept and change2 is left
        // as it was.
        return this;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getIssueKey() {
        return issueKey;
    }

    public void setIssueKey(String issueKey) {
        this.issueKey = issueKey;
    }

    public ChangeStr getChangeStr() {
        return changeStr;
    }

    public void setChangeStr(ChangeStr changeStr) {
        this.changeStr = changeStr;
    }

    public String getCommitHash() {
        return changeStr == null ? null : changeStr.commitHash;
    }

    public void setCommitHash(String commitHash) {
        // Writes into the existing ChangeStr, so changeStr must already be set; the no-arg
        // constructor leaves it null.
        changeStr.commitHash = commitHash;
    }

    public boolean isAdded() {
        return changeStr == null ? null : changeStr.isAdded;
    }

    public void setIsAdded(boolean addedOrDeleted) {
        // Like setCommitHash, this needs changeStr to be set first.
        changeStr.isAdded = addedOrDeleted;
    }

    public int getCommitTime() {
        return commitTime;
    }

    public void setCommitTime(int commitTime) {
        this.commitTime = commitTime;
    }

    public Integer getRepoId() {
        return repoId;
    }

    public void setRepoId(Integer repoId) {
        this.repoId = repoId;
    }

    @Override
    public boolean equals(Object o) {
        // time and repoId are ignored, so two records that differ only in those compare equal and
        // hash alike.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CommitIssueChange that = (CommitIssueChange) o;

        if (commitTime != that.commitTime) return false;
        if (author != null ? !author.equals(that.author) : that.author != null) return false;
        if (issueKey != null ? !issueKey.equals(that.issueKey) : that.issueKey != null) return false;
        return changeStr != null ? changeStr.equals(that.changeStr) : that.changeStr == null;

    }

    @Override
    public int hashCode() {
        int result = author != null ? author.hashCode() : 0;
        result = 31 * result + (issueKey != null ? issueKey.hashCode() : 0);
        result = 31 * result + commitTime;
        result = 31 * result + (changeStr != null ? changeStr.hashCode() : 0);
        return result;
    }
}
