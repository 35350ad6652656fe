package com.galdatix.jira.git.gitmanager;

import com.alnodex.common.git.diff.bean.DiffResult;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.galdatix.jira.git.GitTag;
import com.galdatix.jira.git.TagsTopology;
import com.galdatix.jira.git.exception.internal.InactiveRepositoryException;
import com.galdatix.jira.git.jobs.GitStatistics;
import com.galdatix.jira.git.revisions.NoteInfo;
import com.galdatix.jira.git.revisions.RevisionInfo;
import com.galdatix.jira.git.revisions.TreeItemInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang.mutable.MutableBoolean;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.errors.NotSupportedException;
import org.eclipse.jgit.errors.TransportException;
import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.ProgressMonitor;
import org.eclipse.jgit.notes.Note;
import org.eclipse.jgit.revwalk.RevCommit;

/**
 * This API is intended to use with one git repository.
 * This interface represent all operations that available for technical reasons for work with git repository,
 * such as fetch and index. Also we can get commit object or list of commits.
 */
public interface SingleGitManager extends GitManager {

    /**
     * Interface fields are implicitly public static final, so this value is a constant shared by
     * every implementation.
     */
    public static int IO_TIMEOUT = 60;

    /**
     * Maps a manager to its id, for use with Guava collection transforms over any GitManager.
     */
    public static final Function<GitManager, Integer> GET_REPO_IDS = new Function<GitManager, Integer>() {
        public Integer apply(GitManager gitManager) {
            return gitManager.getId();
        }
    };

    /**
     * Reads the sources diff view flag straight off the manager, so each element passed in must be
     * a manager instance.
     */
    public static final Predicate<SingleGitManager> IS_SOURCE_DIFF_VIEW_ENABLED = new Predicate<SingleGitManager>() {

        @Override
        public boolean apply(@Nullable SingleGitManager singleGitManager) {
            return singleGitManager.isSourcesDiffViewEnabled();
        }

    };

    /**
     * Reads the git viewer flag straight off the manager, so each element passed in must be a
     * manager instance.
     */
    public static final Predicate<SingleGitManager> IS_GIT_VIEWER_ENABLED = new Predicate<SingleGitManager>() {

        @Override
        public boolean apply(@Nullable SingleGitManager singleGitManager) {
            return singleGitManager.isGitViewerEnabled();
        }

    };

    /**
     * Both conditions are required: an active repository that is also disabled is filtered out, as
     * is an inactive one.
     */
    public static final Predicate<SingleGitManager> ACTIVE_AND_ENABLED_FILTER = new Predicate<SingleGitManager>() {

        @Override
        public boolean apply(@Nullable SingleGitManager singleGitManager) {
            return singleGitManager.isActive() && !singleGitManager.isDisabled();
        }

    };

    public List<TreeItemInfo> getFilesOfDirectoryInCommit(String commitHash, String directoryId);

    public List<TreeItemInfo> getFilesOfDirectoryInTag(String tagName, String directoryId);

    public List<TreeItemInfo> getFilesOfDirectoryInBranch(String branchName, String directoryId);

    void fillLastChangeCommits(RevCommit logEntry, List<TreeItemInfo> items, String branch);

    public Map<String, String> getTags();

    /**
     * isOverflow is a mutable out-parameter, so the implementation can report back to the caller
     * alongside the returned map; maxTags is the limit passed in with it.
     */
    public Map<String, GitTag> getTagsOfCommits(TagsTopology topology, Collection<RevisionInfo> revisions, int maxTags, MutableBoolean isOverflow);

    public TagsTopology buildTagsTopology();

    public Map<String, String> getBranches();

    /**
     * Only branches accepted by the predicate are returned, in the same name-to-value shape as
     * getBranches().
     */
    public Map<String, String> getBranchesByFilter(Predicate<String> predicate);

    Map<String, String> getNoteNamespaces();

    RevCommit getMergeBase(String oldRef, String newRef);

    /**
     * Bounded by two commits; the overload below pages with skip and max instead.
     */
    Collection<RevCommit> getLogEntriesByFilePath(RevCommit fromLogEntry, RevCommit toLogEntry, String filePath);

    Collection<RevCommit> getLogEntriesByFilePath(RevCommit fromLogEntry, String filePath, Integer skip, Integer max);

    /**
     * Declares InactiveRepositoryException, so callers must handle the repository being inactive.
     */
    public Collection<RevCommit> getLogEntries(String oldRef, String newRef) throws InactiveRepositoryException;

    RevCommit getLogEntryByBranch(String branch);

    public RevCommit getLogEntryByTag(String name);

    public RevCommit getLogEntry(String commitHash);

    /**
     * The single-argument getLogEntry keeps the same signature without the fullscan choice.
     */
    RevCommit getLogEntry(String commitHash, boolean fullscan);

    public RevCommit getLastCommit();

    /**
     * Returns commits between oldCommit and newCommit objects.
     * @param oldCommit commit object of interest
     * @param newCommit commit object to diff with old
     * @return commits between interest points
     */
    Iterable<RevCommit> getDiffCommits(AnyObjectId oldCommit, AnyObjectId newCommit);

    RevCommit getLastCommitForFile(RevCommit parent, String filePath);

    /**
     * The overload below takes a ProgressMonitor; both report success as a boolean and throw on
     * transport, URI and IO failures.
     */
    boolean fetch() throws NotSupportedException, TransportException, URISyntaxException, IOException;
    
    boolean fetch(ProgressMonitor progressMonitor) throws NotSupportedException, TransportException, URISyntaxException, IOException;

    String getLastIndexedRef();

    void setLastIndexedRef(String lastIndexedRef);

    long getLastIndexedCommitDate();

    void setLastIndexedCommitDate(long lastCommitDate);

    /**
     * Text content comes back as a list of strings; use getBinaryFileContent for a raw stream.
     */
    List<String> getFileContent(String commitId, String filePath) throws Exception;

    InputStream getBinaryFileContent(String commitId, String filePath) throws Exception;

    Integer getOnFlySshKeyId();

    void setOnFlySshKeyId(Integer onFlySshKeyId);

    List<DiffEntry> getFileDiffs(String logHash);

    DiffResult getDiffsForRevision(String revision, Long content_type) throws Exception;

    DiffResult getDiffsForFile(String revision, String filePath, Long content_type) throws Exception;

    /**
     * The two-argument overload below omits firstParentsOnly.
     */
    DiffResult getDiffsForRevisions(String oldRevId, String newRevId, boolean firstParentsOnly) throws Exception;

    public DiffResult getDiffsForRevisions(String oldRevId, String newRevId) throws Exception;

    public DiffResult getDiffsForRevisionsAndFile(String oldRevId, String newRevId, String filePath) throws Exception;

    String getRefId(String name) throws IOException;

    Long getLinesCount(String commitHash, String filePath) throws Exception;

    Collection<String> getPersistedBranches();

    void deleteBranchEntry(String branchName);

    boolean isChild(String parentHash, String childHash) throws IOException;

    void addInitialCommit(String branchName, String authorName) throws IOException, GitAPIException;

    String getRefFullName(String branchName);

    void gc();

    GitStatistics getRepositoryStatistic() throws GitAPIException;

    /**
     * Get list of repository notes from all available namespaces.
     *
     * @return list of notes
     */
    List<NoteInfo> getNotes();

    /**
     * Search for notes related to {@code logEntry}. Uses {@code namespaces} to find notes inside repo.
     *
     * @param logEntry    commit to find notes related to
     * @param namespaces  map of namespaces to analyze
     * @return list of notes
     */
    public List<NoteInfo> findNoteByLogEntry(RevCommit logEntry, Map<String, String> namespaces);

    /**
     * Search for notes related to {@code logEntry}. Uses discovered namespaces to search inside repo.
     *
     * @param logEntry    commit to find notes related to
     * @return list of notes
     * @see #getNoteNamespaces()
     */
    List<NoteInfo> findNoteByLogEntry(RevCommit logEntry);

    /**
     * Declares IOException, so reading note content can fail even when the Note object exists.
     */
    String extractNoteContent(Note note) throws IOException;

    /**
     * Unlike getBranches() without arguments, this takes a commit and returns a list of names
     * rather than a map.
     */
    List<String> getBranches(RevCommit logEntry);
}
