/*
 * Pairs a JGit annotated tag with the commit it points at and answers every GitTag question from
 * one of the two. The name and message come from the tag, and the id comes from the commit. The
 * date comes from getCreatorIdent, so the displayed date and the sort order in compareTo always
 * use the same identity.
 */
package com.galdatix.jira.git;

import java.util.Date;

import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTag;

/**
 * Tag with a tag object of its own. Its date and creator come from the tagger, falling back to
 * the committer of the tagged commit when the tag has no tagger; the message is the tag's message.
 */
public class AnnotatedGitTag implements GitTag {
    /**
     * Both references are stored as given with no null check, so a null tag or commit shows up as
     * a NullPointerException in the first getter that uses it.
     */
    private final RevTag tag;
    private final RevCommit tagCommit;

    public AnnotatedGitTag(final RevTag tag, final RevCommit tagCommit) {
        this.tag = tag;
        this.tagCommit = tagCommit;
    }

    public String getName() {
        return tag.getTagName();
    }

    public String getCommitId() {
        // ObjectId.getName gives the full hexadecimal SHA-1 of the commit, not a shortened form.
        return tagCommit.getId().getName();
    }

    public Date getCommitDate() {
        // Takes the time of whichever identity getCreatorIdent picks, so a tag with a tagger
        // reports when it was tagged, not when the commit was made.
        return getCreatorIdent().getWhen();
    }

    public PersonIdent getCreatorIdent() {
        PersonIdent tagger = tag.getTaggerIdent();
        return tagger != null ? tagger : tagCommit.getCommitterIdent();
    }

    public RevCommit getCommit() {
        return tagCommit;
    }

    public String getMessage() {
        return tag.getFullMessage();
    }

    /**
     * Same order as UnannotatedGitTag: newest first, equal dates by ascending name.
     */
    public int compareTo(final GitTag o) {
        // The arguments are reversed so that later dates sort first: with this dated today and o
        // dated yesterday, yesterday.compareTo(today) is negative, so this comes before o.
        int res = o.getCommitDate().compareTo(this.getCommitDate());
        if (res != 0) return res;
        return this.getName().compareTo(o.getName());
    }
}
