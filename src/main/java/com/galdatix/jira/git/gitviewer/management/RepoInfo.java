/*
 * Holds the data shown for one repository in a listing: its manager, latest commit, author
 * details, favourite and watch flags, watcher count, tracked folder id and whether the user has a
 * personal access token set. Most getters return the constructor values as given, while the
 * display name and id are read from the manager on each call. The issue keys named by the latest
 * commit are worked out on the first call to either issue getter. They are then cached in
 * lastIssuesKeys, so both getters share one lookup.
 */
package com.galdatix.jira.git.gitviewer.management;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.util.JiraKeyUtils;
import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.alnodex.common.bean.AuthorInfo;
import com.galdatix.jira.git.gitmanager.SingleGitManager;
import com.galdatix.jira.git.revisions.NoteInfo;
import com.galdatix.jira.git.revisions.RevisionsIndexManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.log4j.Logger;
import org.eclipse.jgit.revwalk.RevCommit;

public class RepoInfo {
    private static Logger log = Logger.getLogger(RepoInfo.class);

    private final SingleGitManager manager;
    private final RevCommit lastCommit;
    private final AuthorInfo authorInfo;
    private final boolean isFavourite;
    private final Boolean isWatched;
    private final Integer watchersCount;
    private final Integer trackedFolderId;
    private final Boolean isUserPatSet;

    /**
     * Null until initLastIssuesKeys runs and never null afterwards, which the early return there
     * relies on.
     */
    private Set<String> lastIssuesKeys;

    public RepoInfo(SingleGitManager manager, RevCommit lastCommit, AuthorInfo authorInfo, boolean isFavourite,
                    @Nullable Boolean isWatched, @Nullable Integer watchersCount, Integer trackedFolderId,
                    Boolean isUserPatSet) {
        this.manager = manager;
        this.lastCommit = lastCommit;
        this.authorInfo = authorInfo;
        this.isFavourite = isFavourite;
        this.isWatched = isWatched;
        this.watchersCount = watchersCount;
        this.trackedFolderId = trackedFolderId;
        this.isUserPatSet = isUserPatSet;

        lastIssuesKeys = null;
    }

    public String getDisplayName() {
        return manager.getDisplayName();
    }

    public long getId() {
        return manager.getId().intValue();
    }

    public RevCommit getLastCommit() {
        return lastCommit;
    }

    public AuthorInfo getAuthorInfo() {
        return authorInfo;
    }

    public boolean isFavourite() {
        return isFavourite;
    }
    
    public Boolean getUserPatSet() {
    	return isUserPatSet;
    }

    public Integer getTrackedFolderId() {
        return trackedFolderId;
    }

    /**
     * Fills lastIssuesKeys once, and later calls return at once. Keys come from the commit's short
     * message and from every non-null note found for the commit. They are merged into a set, so a
     * key named in both counts once: a message naming ABC-1 and ABC-2 plus a note naming ABC-1
     * gives two keys. If the index lookup throws, the error is logged and notes are read through
     * the manager instead.
     */
    private void initLastIssuesKeys() {
        if (lastIssuesKeys != null) {
            return;
        }

        // With no commit there is nothing to scan, so an empty set is cached rather than null.
        if (lastCommit == null) {
            lastIssuesKeys = Collections.emptySet();
            return;
        }
        RevisionsIndexManager revisionsIndexManager =
                ComponentAccessor.getOSGiComponentInstanceOfType(RevisionsIndexManager.class);

        List<NoteInfo> notes = null;
        try {
            notes = revisionsIndexManager.getNotes(manager.getId(), lastCommit.name());
        } catch (Exception e) {
            log.error("Can't get notes from index", e);
            notes = manager.findNoteByLogEntry(lastCommit);
        }

        List<String> issuesFromCommit = JiraKeyUtils.getIssueKeysFromString(lastCommit.getShortMessage());
        List<String> issuesFromNote = new ArrayList<String>();
        for (NoteInfo note : notes) {
            if (null != note) {
                issuesFromNote.addAll(JiraKeyUtils.getIssueKeysFromString(note.getContent()));
            }
        }

        Set<String> res = new HashSet<String>(issuesFromCommit.size() + issuesFromNote.size());
        res.addAll(issuesFromCommit);
        res.addAll(issuesFromNote);
        lastIssuesKeys = res;
    }

    @HtmlSafe
    public Collection<String> getLastIssuesOrderData() {
        initLastIssuesKeys();
        return lastIssuesKeys;
    }

    @HtmlSafe
    public Collection<String> getLastIssues() {
        initLastIssuesKeys();

        if (lastIssuesKeys.isEmpty()) {
            return Collections.emptyList();
        }

        Set<String> issuesUrls = new HashSet<String>(lastIssuesKeys.size());
        for (String issueKey : lastIssuesKeys) {
            issuesUrls.add(JiraKeyUtils.linkBugKeys(issueKey));
        }

        return issuesUrls;
    }

    @Nullable
    public Boolean getWatched() {
        return isWatched;
    }

    @Nullable
    public Integer getWatchersCount() {
        return watchersCount;
    }
}
