/*
 * Holds one Git commit's data for an issue tab panel and derives the display forms of its text,
 * times and line counts. The constructor turns the raw commit message into HTML with linked issue
 * keys. When some files are left out, it also works out the line counts of the hidden files as the
 * totals minus the listed files. Getters feed the page template, and toObjectJson serialises the
 * whole object for client code. The copy constructor reuses the source's references, so the two
 * objects share their collections and maps.
 */
package com.galdatix.jira.git.issuetabpanels.changes;

import com.atlassian.jira.util.JiraKeyUtils;
import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.alnodex.common.bean.AuthorInfo;
import com.alnodex.common.git.diff.DiffUtils;
import com.alnodex.common.git.diff.bean.HasLineCounts;
import com.alnodex.common.git.diff.bean.SimpleLineCounts;
import com.opensymphony.util.TextUtils;
import com.galdatix.jira.git.issuetabpanels.summary.bean.FileInfo;
import com.galdatix.jira.git.revisions.NoteInfo;
import com.galdatix.jira.git.utils.json.GsonHolder;
import com.galdatix.jira.git.weblinks.linkrenderer.LinkRendererCommit;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.eclipse.jgit.diff.DiffEntry;

public class RevisionData implements LinkRendererCommit {

    /**
     * Information about list of branches which containing revision
     */
    public static class BranchData {
        private final String name;
        private final String url;

        public BranchData(String name, String url) {
            super();
            this.name = name;
            this.url = url;
        }

        public String getName() {
            return name;
        }

        public String getUrl() {
            return url;
        }
    }

    private static Logger log = Logger.getLogger(RevisionData.class);

    /**
     * The ZZZ pattern prints a numeric zone offset such as +0200, using the JVM's default time
     * zone.
     */
    private static final String TIME_PERFORMED_FORMAT = "yyyy-MM-dd HH:mm:ss ZZZ";

    /**
     * Removed by getShortNoteNamespace, which assumes each note namespace starts with it.
     */
    private static final String REF_NOTES_PREFIX = "refs/notes/";
    /**
     * Also used by the builder when it URL-encodes branch names; "UTF8" is a charset alias Java
     * accepts.
     */
    protected static final String URI_ENCODING_CHARSET = "UTF8";


    private final RepositoryData repository;
    private final String commitId;
    private final Date timePerformed;

    private final Collection<BranchData> branches;
    private final List<FileInfo> files;
    private final List<String> externalFilesUrls;
    private final AuthorInfo authorInfo;
    private final String commitFullMessage;
    /**
     * Derived once in the constructor from commitFullMessage, so a copy computes it again from the
     * same message.
     */
    private final String commitFullMessageHtml;
    private final Collection<NoteInfo> notes;
    private final HasLineCounts linesTotals;

    /**
     * Keyed by the same path string that FileInfo.getPath returns, so getDiffEntryByFileInfo can
     * look entries up directly.
     */
    private final Map<String, DiffEntry> diffs;

    private final List<String> parents;

    private final Integer commentsCount;
    
    /**
     * Number of files removed from the listed files by truncation; zero means the list is
     * complete.
     */
    private final int moreFilesCount;
    
    /**
     * Lines added, changed and deleted in the hidden files; all zero when nothing was hidden.
     */
    private final HasLineCounts moreLinesCount;

    private final String smartCommitProcessingResult;

    /**
     * commitFullMessage must be non-null, because the HTML conversion trims it. When
     * moreFilesCount is positive, linesTotals is expected to cover every file, including the
     * hidden ones.
     */
    public RevisionData(RepositoryData repositoryData,
                        String commitId,
                        Collection<BranchData> branches,
                        List<FileInfo> files,
                        List<String> externalFilesUrls,
                        Date timePerformed,
                        AuthorInfo authorInfo,
                        String commitFullMessage,
                        Collection<NoteInfo> notes,
                        Map<String, DiffEntry> diffs,
                        List<String> parents,
                        Integer commentsCount,
                        HasLineCounts linesTotals,
                        int moreFilesCount,
                        String smartCommitProcessingResult) {
        super();

        this.repository = repositoryData;
        this.branches = branches;
        this.files = files;
        this.externalFilesUrls = externalFilesUrls;
        this.commitId = commitId;
        this.timePerformed = timePerformed;
        this.commitFullMessage = commitFullMessage;
        this.commitFullMessageHtml = getLinkedLogMessageHtml(this.commitFullMessage);
        this.notes = notes;
        this.diffs = diffs;
        this.authorInfo = authorInfo;
        this.parents = parents;
        this.commentsCount = commentsCount;
        this.linesTotals = linesTotals;
        this.moreFilesCount = moreFilesCount;
        // Only subtracts when files were hidden. Otherwise the totals minus the listed files would
        // just be zero anyway, and an empty SimpleLineCounts gives the same result without the
        // loop.
        this.moreLinesCount = moreFilesCount > 0 
                ? calculateMoreLinesCount(linesTotals, files)
                : new SimpleLineCounts();
        this.smartCommitProcessingResult = smartCommitProcessingResult;
    }

    /**
     * Copies field references, not contents. The HTML message and the hidden-line counts are
     * recomputed from the copied inputs and give the same values.
     */
    public RevisionData(RevisionData data) {
        this(data.repository,
            data.commitId,
            data.branches,
            data.files,
            data.externalFilesUrls,
            data.timePerformed,
            data.authorInfo,
            data.commitFullMessage,
            data.notes,
            data.diffs,
            data.parents,
            data.commentsCount,
            data.linesTotals,
            data.moreFilesCount,
            data.smartCommitProcessingResult);
    }

    public RepositoryData getRepository() {
        return repository;
    }
    
    /**
     * @return full commit id
     */
    @Override
    public String getCommitId() {
        return commitId;
    }

    public Collection<NoteInfo> getNotes() {
        return notes;
    }

    /**
     * Cuts off the first 11 characters without checking them, so "refs/notes/commits" becomes
     * "commits". A namespace shorter than the prefix makes substring throw.
     */
    public String getShortNoteNamespace(NoteInfo note) {
        return note.getNamespace().substring(REF_NOTES_PREFIX.length());
    }
    
    /**
     * @return ID's of parent commits (possibly empty Collection)
     */
    @Override
    public List<String> getParents() {
        return parents;
    }

    public Date getTimePerformed() {
        return timePerformed;
    }

    /**
     * Builds a new formatter on every call, so no formatter instance is shared between threads.
     */
    public String getTimePerformedFormatted() {
        SimpleDateFormat sdf = new SimpleDateFormat(TIME_PERFORMED_FORMAT);
        return sdf.format(timePerformed);
    }

    @Override
    public Collection<BranchData> getBranches() {
        return branches;
    }

    public boolean isAdded(DiffEntry logEntryPath) {
        return logEntryPath.getChangeType() == DiffEntry.ChangeType.ADD;
    }

    public boolean isModified(DiffEntry logEntryPath) {
        return logEntryPath.getChangeType() == DiffEntry.ChangeType.MODIFY;
    }

    public boolean isDeleted(DiffEntry logEntryPath) {
        return logEntryPath.getChangeType() == DiffEntry.ChangeType.DELETE;
    }

    public String getPath(DiffEntry logEntryPath) {
        return DiffUtils.getPath(logEntryPath);
    }

    public List<FileInfo> getFiles() {
        return files;
    }

    public List<String> getExternalFilesUrls() {
        return externalFilesUrls;
    }
    
    public HasLineCounts getLinesTotals() {
        return linesTotals;
    }

    /**
     * Trims the message, converts it to HTML, then turns issue keys into links. This matches the
     * value cached in commitFullMessageHtml.
     */
    public String getLinkedLogMessageHtml() {
        return JiraKeyUtils.linkBugKeys(TextUtils.plainTextToHtml(commitFullMessage.trim()));
    }
    
    public static String getLinkedLogMessageHtml(String messageWithIssueKeys) {
        return JiraKeyUtils.linkBugKeys(TextUtils.plainTextToHtml(messageWithIssueKeys.trim()));
    }

    public String getLinkedNoteHtml(NoteInfo note) {
        return JiraKeyUtils.linkBugKeys(TextUtils.plainTextToHtml(note.getContent().trim()));
    }
    
    public AuthorInfo getAuthor() {
        return authorInfo;
    }

    public String getRawCommitFullMessage() {
        return commitFullMessage;
    }

    /**
     * Escapes the message for embedding in a JSON or JavaScript string. getRawCommitFullMessage
     * returns the text unchanged.
     */
    public String getCommitFullMessage() {
        return StringEscapeUtils.escapeJson(commitFullMessage);
    }

    public Integer getCommentsCount() {
        return commentsCount;
    }

    public int getMoreFilesCount() {
        return moreFilesCount;
    }
    
    /**
     * Returns null when the path is absent from the map.
     */
    public DiffEntry getDiffEntryByFileInfo(FileInfo fileInfo) {
        return diffs.get(fileInfo.getPath());
    }
    
    public HasLineCounts getMoreLinesCount() {
        return moreLinesCount;
    }

    public String getSmartCommitProcessingResult() {
        return smartCommitProcessingResult;
    }

    /**
     * Subtracts each listed file's counts from the all-files totals. For example, 100 lines added
     * in total minus 70 added by the listed files leaves 30 added by the hidden files.
     */
    private static HasLineCounts calculateMoreLinesCount(HasLineCounts linesTotals, Collection<? extends HasLineCounts> files) {
        long added = linesTotals.getLinesAdded();
        long changed = linesTotals.getLinesChanged();
        long deleted = linesTotals.getLinesDeleted();
        for (HasLineCounts file : files) {
            added -= file.getLinesAdded();
            changed -= file.getLinesChanged();
            deleted -= file.getLinesDeleted();
        }
        SimpleLineCounts res = new SimpleLineCounts();
        res.setLinesAdded(added);
        res.setLinesChanged(changed);
        res.setLinesDeleted(deleted);
        return res;
    }

    @HtmlSafe
    public String toObjectJson() {
        return GsonHolder.toJson(this);
    }

}
