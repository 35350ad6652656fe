/*
 * Keeps a tag's name, commit id and date as plain values, given directly or copied from another
 * GitTag, and returns null for the creator, commit and message. Both orderings sort by date
 * ascending, then by name descending.
 */
package com.galdatix.jira.git;

import java.util.Comparator;
import java.util.Date;

import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.revwalk.RevCommit;

public class LightweightedGitTag implements GitTag {

    /**
     * For example, tags "v1" and "v2" with the same date sort as v2 before v1. A null date throws
     * NullPointerException.
     */
    public static Comparator TOPOLOGY_ORDER = new Comparator<GitTag>() {
        public int compare(GitTag o1, GitTag o2) {
            int res = o1.getCommitDate().compareTo(o2.getCommitDate());
            if (res != 0) {
                return res;
            }
            return o2.getName().compareTo(o1.getName());
        }
    };
    private final String tagName;
    private final String revision;
    private final Date commitOrTagDate;

    public LightweightedGitTag(String tagName, String revision, Date commitOrTagDate) {
        this.tagName = tagName;
        this.revision = revision;
        this.commitOrTagDate = commitOrTagDate;
    }

    public LightweightedGitTag(GitTag tag) {
        this(tag.getName(), tag.getCommitId(), tag.getCommitDate());
    }

    public String getName() {
        return tagName;
    }

    public String getCommitId() {
        return revision;
    }

    public Date getCommitDate() {
        return commitOrTagDate;
    }

    public PersonIdent getCreatorIdent() {
        return null;
    }

    public RevCommit getCommit() {
        return null;
    }

    public String getMessage() {
        return null;
    }

    /**
     * Uses the same ordering as TOPOLOGY_ORDER.
     */
    public int compareTo(GitTag o) {
        int res = commitOrTagDate.compareTo(o.getCommitDate());
        if (res != 0) {
            return res;
        }
        return o.getName().compareTo(tagName);
    }
}
