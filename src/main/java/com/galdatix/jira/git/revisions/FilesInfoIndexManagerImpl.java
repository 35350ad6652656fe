/*
 * Stores each commit's file list as JSON in one Lucene field of the files index, using helpers
 * inherited from IndexManagerImpl to open readers and writers, build documents and run queries. A
 * write first checks for a document for the same repository, branch and commit, and adds one only
 * if none exists, so indexing a commit again adds nothing. Reads build a query by issue keys or by
 * revisions, then map each matching document's unique key (commit name plus repository id) to its
 * decoded file list. The fill methods assign those lists to RevisionInfo objects.
 */
package com.galdatix.jira.git.revisions;

import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.index.IndexException;
import com.galdatix.jira.git.issuetabpanels.summary.bean.FileInfo;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.type.TypeFactory;
import org.eclipse.jgit.revwalk.RevCommit;

public class FilesInfoIndexManagerImpl extends IndexManagerImpl implements FilesInfoIndexManager {
	
	private static Logger log = Logger.getLogger(FilesInfoIndexManagerImpl.class);

	public FilesInfoIndexManagerImpl(LuceneIndexAccessor indexAccessor, IssueManager issueManager) {
		super(FILES_INDEX_DIRECTORY, indexAccessor, issueManager);
	}
	
	@Override
	public Map<String,List<FileInfo>> getFilesInfoCollectedByRevisionForIssues(Collection<String> issuesKeys)
			throws IndexException, IOException {
		return getFilesInfoCollectedByRevisionForQuery(buildQueryByIssuesKeys(issuesKeys));
	}

	@Override
	public void setFilesInfoForRevision(int repoId, String branchName, RevCommit logEntry,
											Collection<FileInfo> files, List<NoteInfo> notes) throws IndexException, IOException {
		if (log.isDebugEnabled())
			log.info("GitPluginIndexManagerImpl.setFilesInfoForRevision(repoId=" + repoId + ", branchName=" + branchName + ", commit=" + logEntry.getName() + ", filesCount=" + files.size() + ");");
		
		// Makes sure the index exists before a reader is opened on it.
		createIndexIfNeeded();
		
		// The reader is released in finally, so this thread's usage record is cleared even if
		// building or writing the document throws.
		IndexReader reader = getIndexReader();
		try {
			if (!hasDocument(repoId, branchName, logEntry.getId(), reader)) {
				Document doc = buildFilesDocument(repoId, branchName, logEntry, files, notes);
				IndexWriter writer = getIndexWriter(false);
				writer.addDocument(doc);
				// Committing each document makes it visible; the next reader request sees the
				// reader is no longer current and reopens it.
				writer.commit();
			}
		} finally {
			releaseIndexReader(reader);
		}
	}

	@Override
	public void searchFileInfoAndFillLogEntries(Collection<RevisionInfo> logEntries)
			throws IndexException, IOException {
		fillLogEntriesWithFilesInfo(logEntries, getFilesInfoForRevisionsCollection(logEntries));
	}
	
	@Override
	public void fillLogEntriesWithFilesInfo(Collection<RevisionInfo> logEntries, Map<String, List<FileInfo>> files) {
		for (RevisionInfo logEntry : logEntries) {
			// Entries with no indexed document get null from the map, so their files are set to
			// null.
			logEntry.setFiles(files.get(getUniqueKey(logEntry)));
		}
	}
	
	private Map<String,List<FileInfo>> getFilesInfoCollectedByRevisionForQuery(Query query) throws IndexException, IOException {
		// With no index directory, nothing is opened and an empty map is returned.
		if (!indexDirectoryExists()) 
			return Collections.emptyMap();
		
		final Map<String,List<FileInfo>> filesByRevision = new HashMap<String,List<FileInfo>>(); 
				
		collectAnswerForQuery(query, new SimpleSearchResultBuilder() {
			@Override
			public boolean processDocument(Document doc) {
				// The key pairs the commit name with the repository id, so the same commit in two
				// repositories keeps separate entries.
				int repositoryId = Integer.parseInt(doc.get(FIELD_REPOSITORY));
				String commitName = doc.get(FIELD_REVISIONNUMBER);
				
				if (doc.get(FIELD_FILES_INFO) != null) {
					List<FileInfo> files = extractFilesFromString(doc.get(FIELD_FILES_INFO));
					// When several documents share a commit and repository, such as one per
					// branch, the last one processed wins.
					filesByRevision.put(getUniqueKey(commitName, repositoryId), files);
					return true;			
				} else {
					return false;
				}
			}
		});
		
		return filesByRevision;		
	}
	
	private Document buildFilesDocument(int repoId, String branchName, RevCommit logEntry, Collection<FileInfo> files, List<NoteInfo> notes) {
		if (files == null)
			return null;

		Document doc = buildDocument(repoId, branchName, logEntry, notes);
		// NOT_ANALYZED keeps the whole JSON as one stored value, readable unchanged by
		// extractFilesFromString.
		doc.add(new Field(FIELD_FILES_INFO, packFilesToString(files), Field.Store.YES, Field.Index.NOT_ANALYZED));

		return doc;
	}
	
	private Map<String, List<FileInfo>> getFilesInfoForRevisionsCollection(Collection<RevisionInfo> logEntries) throws IndexException, IOException {
		Query query = buildQueryByRevisions(logEntries);
		return getFilesInfoCollectedByRevisionForQuery(query);
	}
	
	private Query buildQueryByRevisions(Collection<RevisionInfo> logEntries) {
		BooleanQuery orQuery = new BooleanQuery();
		// Yields (revision=a AND repository=1) OR (revision=b AND repository=2) for two entries.
		// At least one pair has to match.
		orQuery.setMinimumNumberShouldMatch(1);
		
		for (RevisionInfo entry : logEntries) {
			BooleanQuery andQuery = new BooleanQuery();
        	andQuery.add(new TermQuery(new Term(FIELD_REVISIONNUMBER, entry.getCommit().getName())), BooleanClause.Occur.MUST);
        	// The id is written as decimal text, matching the Integer.parseInt of this field when
        	// reading.
        	andQuery.add(new TermQuery(new Term(FIELD_REPOSITORY, Long.toString(entry.getRepositoryId()))), BooleanClause.Occur.MUST);
        	orQuery.add(andQuery ,BooleanClause.Occur.SHOULD);	

		}
		return orQuery;
	}
	
	private List<FileInfo> extractFilesFromString(String string) {
		ObjectMapper objectMapper = new ObjectMapper();
		TypeFactory typeFactory = objectMapper.getTypeFactory();
		
		try {
			// Malformed JSON is logged and gives an empty list, so one bad document does not fail
			// the whole search.
			return objectMapper.readValue(string, typeFactory.constructCollectionType(Collection.class, FileInfo.class)); 
		} catch (Exception e) {
			log.error("Can't extract files from serialized state. ", e);
			return Collections.emptyList();
		}
	}
	
	private String packFilesToString(Collection<FileInfo> files) {
		ObjectMapper objectMapper = new ObjectMapper();
		
		try {
			// Written as a JSON array, the form extractFilesFromString reads back.
			return objectMapper.writeValueAsString(files);
		} catch (Exception e) {
			log.error("Can't serialize array of files to String. ", e);
			return null;
		}
	}
	
	@Override
	public void remove(Integer repoId) throws IOException {
		log.debug("remove filestats indexes for repository " + repoId);
		super.remove(repoId);
		log.debug("remove filestats indexes finished");
	}

}
