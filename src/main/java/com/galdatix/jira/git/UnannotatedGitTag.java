/*
 * Represents a lightweight git tag: a name bound directly to a JGit RevCommit, with its date and
 * creator taken from the commit's committer identity and no message of its own.
 */
package com.galdatix.jira.git;

import java.util.Date;

import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.revwalk.RevCommit;

public class UnannotatedGitTag implements GitTag {
    private final String tagName;
    private final RevCommit tagCommit;

    public UnannotatedGitTag(final String tagName, final RevCommit tagCommit) {
        this.tagName = tagName;
        this.tagCommit = tagCommit;
    }

    public String getName() {
        return tagName;
    }

    public String getCommitId() {
        return tagCommit.getId().getName();
    }

    public Date getCommitDate() {
        return tagCommit.getCommitterIdent().getWhen();
    }

    public PersonIdent getCreatorIdent() {
        return tagCommit.getCommitterIdent();
    }

    public RevCommit getCommit() {
        return tagCommit;
    }

    public String getMessage() {
        // A tag without its own tag object has no message, so this is always null.
        return null;
    }

    /**
     * Sorts newest first by committer date, then by name ascending. For example, a tag dated later
     * comes before an earlier one, and two tags with the same instant sort as v1 before v2.
     */
    public int compareTo(final GitTag o) {
        int res = o.getCommitDate().compareTo(this.getCommitDate());
        if (res != 0) return res;
        return this.getName().compareTo(o.getName());
    }
}
