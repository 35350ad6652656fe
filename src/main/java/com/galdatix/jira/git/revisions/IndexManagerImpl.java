/*
 * Abstract base for the plugin's Lucene indexes, each kept in its own directory and reached only
 * through LuceneIndexAccessor. Writing side: buildDocument and fillIssueData turn one commit of
 * one branch into a document, with exact-match fields for repository, branch, revision, issue
 * keys, issue ids and project keys. Reading side: the collectAnswerForQuery variants and
 * hasAnswerForQuery pass matching documents to a SearchResultBuilder, which may accept or reject
 * each one. Every reader is released in a finally block. Every entry point first checks that the
 * directory exists, so a missing index gives empty results rather than an error.
 */
package com.galdatix.jira.git.revisions;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.util.JiraKeyUtils;
import com.galdatix.jira.git.utils.JiraUtilsImpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.revwalk.RevCommit;

/**
 * Base of the plugin's Lucene index managers: one index directory below the plugin index root,
 * reached through the shared LuceneIndexAccessor. Documents describe one commit of one repository
 * on one branch, with the issue keys it names.
 */
public abstract class IndexManagerImpl implements IndexManager {

	private static Logger log = Logger.getLogger(IndexManagerImpl.class);

	/**
	 * Reuses GitPluginIndexManager's field names, so every index writes and queries the same
	 * names.
	 */
	protected static final String FIELD_REPOSITORY = GitPluginIndexManager.FIELD_REPOSITORY;
	protected static final String FIELD_BRANCH = GitPluginIndexManager.FIELD_BRANCH;
	protected static final String FIELD_REVISIONNUMBER = GitPluginIndexManager.FIELD_REVISIONNUMBER;
	protected static final String FIELD_ISSUEKEY = GitPluginIndexManager.FIELD_ISSUEKEY;
	protected static final String FIELD_PROJECTKEY = GitPluginIndexManager.FIELD_PROJECTKEY;
	protected static final String FIELD_FILES_INFO = GitPluginIndexManager.FIELD_FILES_INFO;
	/**
	 * The issue id field is named only here, not taken from GitPluginIndexManager.
	 */
	protected static final String FIELD_ISSUE_ID = "issue_id";

	/**
	 * Directory name passed to the accessor for every reader, writer and existence check of this
	 * index.
	 */
	private final String indexDirectory;
	private final LuceneIndexAccessor indexAccessor;
	private final IssueManager issueManager;

	protected IndexManagerImpl(String indexDirectory, LuceneIndexAccessor indexAccessor, IssueManager issueManager) {
		this.indexDirectory = indexDirectory;
		this.indexAccessor = indexAccessor;
		this.issueManager = issueManager;
	}

	/**
	 * Checked first by the query and remove methods, so a missing index reads as empty.
	 */
	protected boolean indexDirectoryExists() {
		return indexAccessor.indexDirectoryExists(indexDirectory);
	}

	/**
	 * Creates an empty index when its directory is missing.
	 *
	 * @return false when the index can't be created, e.g. while Jira's index root is not set
	 */
	protected boolean createIndexIfNeeded() {
		if (indexDirectoryExists()) {
			return true;
		}
		try {
			// create=true, so a new empty index is written in the directory.
			IndexWriter writer = indexAccessor.getIndexWriter(indexDirectory, true);
			// An empty commit writes the segments file, so readers can open the new index.
			writer.commit();
			return true;
		} catch (Exception e) {
			log.error("Can't create index " + indexDirectory, e);
			return false;
		}
	}

	/**
	 * Every reader obtained here must go back through releaseIndexReader; the methods below do so
	 * in finally blocks.
	 */
	protected IndexReader getIndexReader() throws IOException {
		return indexAccessor.getIndexReader(indexDirectory);
	}

	/**
	 * Ignores null.
	 */
	protected void releaseIndexReader(IndexReader reader) {
		if (reader != null) {
			indexAccessor.releaseIndexReader(reader);
		}
	}

	protected IndexWriter getIndexWriter(boolean create) {
		return indexAccessor.getIndexWriter(indexDirectory, create);
	}

	/**
	 * Hands every matching document to the builder. Nothing is found while the index is missing.
	 */
	protected void collectAnswerForQuery(Query query, SearchResultBuilder builder) throws IOException {
		if (!indexDirectoryExists()) {
			return;
		}
		IndexReader reader = getIndexReader();
		try {
			// The builder gets the count of all matches before any document, including matches it
			// later rejects.
			List<Integer> docIds = findDocIds(reader, query);
			builder.setTotalHits(docIds.size());
			for (Integer docId : docIds) {
				// processDocument's answer is ignored here; every match is passed on.
				builder.processDocument(reader.document(docId));
			}
		} finally {
			releaseIndexReader(reader);
		}
	}

	/**
	 * Hands the matching documents to the builder in the given order until it has taken
	 * numberOfEntries of them.
	 */
	protected void collectAnswerForQuery(Query query, Sort sort, int numberOfEntries, SearchResultBuilder builder) throws IOException {
		// A limit of zero or less returns at once, so the builder never gets a total.
		if (!indexDirectoryExists() || numberOfEntries <= 0) {
			return;
		}
		IndexReader reader = getIndexReader();
		try {
			// maxDoc counts every document slot, which bounds the hit count; Math.max keeps the
			// requested size at 1 for an empty index, because Lucene's sorting collector does not
			// accept zero.
			IndexSearcher searcher = indexAccessor.createIndexSearcher(reader);
			// The builder may reject documents (permissions, disabled repositories), so every hit
			// is fetched in order rather than only the first numberOfEntries.
			TopDocs topDocs = searcher.search(query, null, Math.max(1, reader.maxDoc()), sort);
			// totalHits counts every match, not only those the builder accepts.
			builder.setTotalHits(topDocs.totalHits);
			// Counts accepted documents only. With a limit of 2 and hits rejected, accepted,
			// rejected, accepted, the loop stops after the fourth hit.
			int taken = 0;
			for (ScoreDoc scoreDoc : topDocs.scoreDocs) {
				if (builder.processDocument(searcher.doc(scoreDoc.doc))) {
					taken++;
					if (taken >= numberOfEntries) {
						break;
					}
				}
			}
		} finally {
			releaseIndexReader(reader);
		}
	}

	/**
	 * Hands the matching documents to the builder until it takes one.
	 *
	 * @return true when the builder took a document
	 */
	protected boolean hasAnswerForQuery(Query query, SearchResultBuilder builder) throws IOException {
		if (!indexDirectoryExists()) {
			return false;
		}
		IndexReader reader = getIndexReader();
		try {
			List<Integer> docIds = findDocIds(reader, query);
			builder.setTotalHits(docIds.size());
			for (Integer docId : docIds) {
				// Stops at the first accepted document; the rejected ones before it have already
				// reached the builder.
				if (builder.processDocument(reader.document(docId))) {
					return true;
				}
			}
			// Reached when nothing matched or every match was rejected.
			return false;
		} finally {
			releaseIndexReader(reader);
		}
	}

	/**
	 * Every matching document, in index order, so results don't depend on the collector's set.
	 */
	private List<Integer> findDocIds(IndexReader reader, Query query) throws IOException {
		IndexSearcher searcher = indexAccessor.createIndexSearcher(reader);
		SimpleCollector collector = new SimpleCollector();
		searcher.search(query, collector);
		// Copied into a list so the ids can be sorted into ascending order, whatever order the
		// collector kept them in.
		List<Integer> docIds = new ArrayList<Integer>(collector.getDocs());
		Collections.sort(docIds);
		return docIds;
	}

	/**
	 * All three terms must match: the same commit of the same repository on this branch.
	 */
	protected boolean hasDocument(int repoId, String branchName, AnyObjectId commitId, IndexReader reader) throws IOException {
		BooleanQuery query = new BooleanQuery();
		query.add(new TermQuery(new Term(FIELD_REPOSITORY, Integer.toString(repoId))), BooleanClause.Occur.MUST);
		query.add(new TermQuery(new Term(FIELD_BRANCH, branchName)), BooleanClause.Occur.MUST);
		// getName is the commit's hex id, the same string buildDocument stores, so the term
		// matches exactly.
		query.add(new TermQuery(new Term(FIELD_REVISIONNUMBER, commitId.getName())), BooleanClause.Occur.MUST);
		return hasHit(query, reader);
	}

	/**
	 * Same as the branch variant, but any branch counts.
	 */
	protected boolean hasDocument(int repoId, AnyObjectId commitId, IndexReader reader) throws IOException {
		BooleanQuery query = new BooleanQuery();
		query.add(new TermQuery(new Term(FIELD_REPOSITORY, Integer.toString(repoId))), BooleanClause.Occur.MUST);
		query.add(new TermQuery(new Term(FIELD_REVISIONNUMBER, commitId.getName())), BooleanClause.Occur.MUST);
		return hasHit(query, reader);
	}

	private boolean hasHit(Query query, IndexReader reader) throws IOException {
		IndexSearcher searcher = indexAccessor.createIndexSearcher(reader);
		// Only one hit is fetched; only whether totalHits is above 0 matters.
		TopDocs docs = searcher.search(query, 1);
		return docs.totalHits > 0;
	}

	/**
	 * The fields every index shares: repository, branch, revision and the issue data of the keys
	 * named in the commit message and its notes.
	 */
	protected Document buildDocument(int repoId, String branchName, RevCommit logEntry, List<NoteInfo> notes) {
		Document doc = new Document();
		// NOT_ANALYZED fields hold the value as a single exact term: repository 7 is stored as
		// "7", and term queries must use that same string.
		doc.add(new Field(FIELD_REPOSITORY, Integer.toString(repoId), Field.Store.YES, Field.Index.NOT_ANALYZED));
		doc.add(new Field(FIELD_BRANCH, branchName, Field.Store.YES, Field.Index.NOT_ANALYZED));
		doc.add(new Field(FIELD_REVISIONNUMBER, logEntry.getName(), Field.Store.YES, Field.Index.NOT_ANALYZED));

		// Set order keeps first-seen keys, so a key named in both the message and a note gets one
		// field.
		Set<String> issueKeys = new LinkedHashSet<String>(getIssueKeysFromString(logEntry.getFullMessage()));
		if (notes != null) {
			for (NoteInfo note : notes) {
				// Null notes are skipped; a null content yields no keys through
				// getIssueKeysFromString.
				if (note != null) issueKeys.addAll(getIssueKeysFromString(note.getContent()));
			}
		}
		fillIssueData(doc, issueKeys);
		return doc;
	}

	/**
	 * Adds a key field per issue key, and the id and project of each issue Jira knows. For a key
	 * of no known issue the project is taken from the key itself.
	 */
	protected void fillIssueData(Document doc, Collection<String> issueKeys) {
		// A set, so a project gets one field however many of its issues are named; keys ABC-1 and
		// ABC-2 give one project field ABC.
		Set<String> projectKeys = new LinkedHashSet<String>();
		for (String issueKey : issueKeys) {
			if (issueKey == null) continue;
			doc.add(new Field(FIELD_ISSUEKEY, issueKey, Field.Store.YES, Field.Index.NOT_ANALYZED));
			// No issue id is stored for a key that names no issue Jira finds.
			Issue issue = issueManager.getIssueObject(issueKey);
			if (issue != null) {
				doc.add(new Field(FIELD_ISSUE_ID, String.valueOf(issue.getId()), Field.Store.YES, Field.Index.NOT_ANALYZED));
				if (issue.getProjectObject() != null) {
					projectKeys.add(issue.getProjectObject().getKey());
				}
			} else {
				// The project key comes from the key's text; when none can be taken, the key adds
				// no project.
				String projectKey = JiraKeyUtils.getProjectKeyFromIssueKey(issueKey);
				if (projectKey != null) {
					projectKeys.add(projectKey);
				}
			}
		}
		for (String projectKey : projectKeys) {
			doc.add(new Field(FIELD_PROJECTKEY, projectKey, Field.Store.YES, Field.Index.NOT_ANALYZED));
		}
	}

	protected List<String> getIssueKeysFromString(String string) {
		// Null text gives an empty list and is never passed to JiraUtilsImpl.
		if (string == null) {
			return Collections.emptyList();
		}
		return JiraUtilsImpl.getIssueKeysFromString(string);
	}

	protected Query buildQueryByIssuesKeys(Collection<String> issuesKeys) {
		return buildOrQuery(FIELD_ISSUEKEY, issuesKeys);
	}

	protected Query buildQueryByBranchNames(Collection<String> branchNames) {
		return buildOrQuery(FIELD_BRANCH, branchNames);
	}

	/**
	 * At least one value has to match; with no values the query matches nothing.
	 */
	private Query buildOrQuery(String field, Collection<String> values) {
		BooleanQuery query = new BooleanQuery();
		// For branches main and dev, a document matches when its branch is main or dev.
		query.setMinimumNumberShouldMatch(1);
		for (String value : values) {
			query.add(new TermQuery(new Term(field, value)), BooleanClause.Occur.SHOULD);
		}
		return query;
	}

	/**
	 * One commit of one repository, whatever the branch.
	 */
	protected String getUniqueKey(RevisionInfo revisionInfo) {
		// Built from the commit's name and the repository id only, so the same commit on two
		// branches gets one key.
		return getUniqueKey(revisionInfo.getCommit().getName(), revisionInfo.getRepositoryId());
	}

	protected String getUniqueKey(String commitName, int repositoryId) {
		// Repository 3 with commit name c gives "3:c".
		return repositoryId + ":" + commitName;
	}

	@Override
	public void remove(Integer repoId) throws IOException {
		if (!indexDirectoryExists()) {
			return;
		}
		IndexWriter writer = getIndexWriter(false);
		// Removes every document of the repository across all branches.
		writer.deleteDocuments(new Term(FIELD_REPOSITORY, repoId.toString()));
		// The commit makes the deletion visible to readers opened afterwards.
		writer.commit();
	}

	@Override
	public void removeEntriesByBranch(Integer repoId, String branchName) throws IOException {
		if (!indexDirectoryExists()) {
			return;
		}
		// Both repository and branch must match, so other branches of the repository keep their
		// documents.
		BooleanQuery query = new BooleanQuery();
		query.add(new TermQuery(new Term(FIELD_REPOSITORY, repoId.toString())), BooleanClause.Occur.MUST);
		query.add(new TermQuery(new Term(FIELD_BRANCH, branchName)), BooleanClause.Occur.MUST);
		IndexWriter writer = getIndexWriter(false);
		writer.deleteDocuments(query);
		writer.commit();
	}
}
