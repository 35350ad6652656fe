/*
 * Contract for an index that stores a serialized list of file info for each commit, read back by
 * issue keys or by a set of revisions.
 */
package com.galdatix.jira.git.revisions;

import com.atlassian.jira.issue.index.IndexException;
import com.galdatix.jira.git.issuetabpanels.summary.bean.FileInfo;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.revwalk.RevCommit;

public interface FilesInfoIndexManager extends IndexManager {
	
	/**
	 * The subdirectory under the plugin index root that holds this index.
	 */
	public static final String FILES_INDEX_DIRECTORY = "jira-git-files";
	
	/**
	 * returns map with the unique key of each revision as key and its list of filesInfo as value
	 */
	public Map<String,List<FileInfo>> getFilesInfoCollectedByRevisionForIssues(Collection<String> issuesKeys) throws IndexException, IOException;
	
	/**
	 * Stores the files and notes of one commit on one branch of a repository.
	 */
	public void setFilesInfoForRevision(int repoId, String branchName, RevCommit logEntry, Collection<FileInfo> files, List<NoteInfo> notes) throws IndexException, IOException;

	public void searchFileInfoAndFillLogEntries(Collection<RevisionInfo> logEntries) throws IndexException, IOException;
	
	/**
	 * Sets each entry's files from the map, looked up by that entry's unique key.
	 */
	void fillLogEntriesWithFilesInfo(Collection<RevisionInfo> logEntries, Map<String, List<FileInfo>> files);

}
