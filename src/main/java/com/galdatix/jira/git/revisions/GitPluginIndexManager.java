/*
 * Declares the Lucene field names shared by the plugin's commit documents, and the operations for
 * querying indexed commits by revision, repository, project, filters, issue or version, and for
 * storing and loading per-commit file info.
 */
package com.galdatix.jira.git.revisions;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.index.IndexException;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import com.galdatix.jira.git.issuetabpanels.summary.bean.FileInfo;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.eclipse.jgit.revwalk.RevCommit;

public interface GitPluginIndexManager {

	//Field names
	public static final String FIELD_REVISIONNUMBER = "revision";
	public static final String FIELD_MESSAGE = "message";
	public static final String FIELD_AUTHOR = "author";
	public static final String FIELD_EMAIL = "email";
	public static final String FIELD_COMMITTER = "committer";
	public static final String FIELD_DATE = "date";
	/**
	 * Issue keys; FilesInfoIndexManagerImpl builds queries on this field from issue key
	 * collections.
	 */
	public static final String FIELD_ISSUEKEY = "key";
	public static final String FIELD_PROJECTKEY = "project";
	/**
	 * Holds the numeric repository id as decimal text; readers parse it back with
	 * Integer.parseInt.
	 */
	public static final String FIELD_REPOSITORY = "repository";
	public static final String FIELD_BRANCH = "branch";
	/**
	 * Holds the JSON-serialized file list of a commit; documents without it yield no files when
	 * read.
	 */
	public static final String FIELD_FILES_INFO = "files_lines_info";
	
	/**
	 * Looks up one stored document by revision and time.
	 */
	public Document getByRevisionAndTime(String revision, Integer time) throws IOException, IndexException;
	public RevisionInfo getLogEntryByRepoAndRevision(int repoId, String revisionNumber, ApplicationUser user) throws IOException, IndexException;
	public List<RevisionInfo> getLogEntriesByProject(Collection<String> projectKeys, ApplicationUser user, int limit) throws IndexException, IOException;
	public List<RevisionInfo> getLogEntriesByFilters(Collection<String> repositories, Set<String> authors, Set<String> emails, Set<String> committers,
			Set<String> dates, ApplicationUser user, int limit) throws IndexException, IOException;
	public List<RevisionInfo> getLogEntriesByIssues(Issue issueObject) throws IndexException, IOException;
	
	@Deprecated
	public List<RevisionInfo> getLogEntriesByIssues(Collection<String> issuesKeys) throws IndexException, IOException;

	/**
	 * The loadFiles flag chooses whether the returned entries also get their file lists.
	 */
	public List<RevisionInfo> getLogEntriesByIssues(Collection<String> issuesKeys, boolean loadFiles) throws IndexException, IOException;

	public RevisionInfo hasLogEntriesByIssue(Collection<String> issuesKeys) throws IndexException, IOException;
	public List<RevisionInfo> getLogEntriesByVersion(Version version, ApplicationUser user, int limit) throws IndexException, IOException;

	/**
	 * Unlike the FilesInfoIndexManager method of the same name, this one takes no branch name and
	 * no notes.
	 */
	public void setFilesInfoForRevision(int repoId, RevCommit logEntry, Collection<FileInfo> files) throws IndexException, IOException;
	
	/**
	 * Fills each given entry with its file list, looked up by revision and repository.
	 */
	public void searchFileInfoAndFillLogEntries(List<RevisionInfo> logEntries) throws IndexException, IOException;
}
