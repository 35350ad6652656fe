/*
 * Maintains and queries a Lucene index of Git commits that mention Jira issue keys, with one
 * document per repository, branch and commit. Each document stores issue keys, issue ids,
 * projects, message, notes, author, committer, email and a second-resolution date.
 * updateBranchIndex walks new commits on a branch and adds documents for them. updateNotesIndex
 * and applyLatestCommitIssueChanges rewrite existing documents when note keys or recorded issue
 * links change, and every write is committed through commit. Reads build exact-term Boolean
 * queries and hand each hit to a result builder, which skips disabled repositories, checks issue
 * read permission and can fold branch copies of one commit into a single RevisionInfo.
 */
package com.galdatix.jira.git.revisions;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.index.IndexException;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.JiraKeyUtils;
import com.google.common.base.Throwables;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Lists;
import com.galdatix.jira.git.CachedRepositoryInfo;
import com.galdatix.jira.git.GitPluginPermissionManager;
import com.galdatix.jira.git.ao.dao.UntrackedCommitNotificationDao;
import com.galdatix.jira.git.exception.internal.InactiveRepositoryException;
import com.galdatix.jira.git.gitmanager.MultipleGitRepositoryManager;
import com.galdatix.jira.git.gitmanager.SingleGitManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.lucene.document.DateTools;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.eclipse.jgit.revwalk.RevCommit;

public class RevisionsIndexManagerImpl extends IndexManagerImpl implements RevisionsIndexManager {

	private static Logger log = Logger.getLogger(RevisionsIndexManagerImpl.class);
	/**
	 * Passed to the inherited constructor as this index's directory name.
	 */
	public static final String REVISIONS_INDEX_DIRECTORY = "jira-git-revisions";
	/**
	 * Appended to info logs by the readers and writers that bail out while the index directory is
	 * missing.
	 */
	private static final String INDICES_NOT_CREATED_WARNING = "The indexes for the Git plugin have not yet been created.";

	private final MultipleGitRepositoryManager multipleGitRepositoryManager;
	private final IssueManager issueManager;
	private final GitPluginPermissionManager permissionManager;
	private final VersionManager versionManager;
	private final UntrackedCommitNotificationDao untrackedCommitNotificationDao;
	private final CommitIssueChangesService commitIssueChangesService;

	/**
	 * Applies the "Limit Git data" project restriction to list results; it is assigned once, in
	 * the constructor, from the repository and project managers.
	 */
	private RevisionFilter<RevisionInfo> revisionFilter;

	/**
	 * Orders notes by namespace only. Notes with equal namespaces compare as equal, and because
	 * Collections.sort is stable they keep their input order.
	 */
	private static class NotesAlphanumericComparator implements Comparator<NoteInfo> {
		@Override
		public int compare(NoteInfo o1, NoteInfo o2) {
			return ComparisonChain.start()
								  .compare(o1.getNamespace(), o2.getNamespace())
								  .result();
		}
	}

	private static NotesAlphanumericComparator NOTES_COMPARATOR = new NotesAlphanumericComparator();

	public RevisionsIndexManagerImpl(LuceneIndexAccessor indexAccessor,
									 MultipleGitRepositoryManager multipleGitRepositoryManager,
									 IssueManager issueManager,
									 ProjectManager projectManager,
									 GitPluginPermissionManager permissionManager,
									 VersionManager versionManager,
									 UntrackedCommitNotificationDao untrackedCommitNotificationDao,
									 CommitIssueChangesService commitIssueChangesService
	) {
		// The issue manager goes to the base class and is also kept here, because
		// RevisionsListBuilder resolves issue keys through it for permission checks.
		super(REVISIONS_INDEX_DIRECTORY, indexAccessor, issueManager);
		this.multipleGitRepositoryManager = multipleGitRepositoryManager;
		this.issueManager = issueManager;
		this.permissionManager = permissionManager;
		this.versionManager = versionManager;
		this.untrackedCommitNotificationDao = untrackedCommitNotificationDao;
		this.commitIssueChangesService = commitIssueChangesService;
		this.revisionFilter = new RevisionFilter<RevisionInfo>(multipleGitRepositoryManager, projectManager);
	}


	/**
	 * Matches on revision and date across all repositories and branches and returns the top hit.
	 * When nothing matches it throws IndexException, so it never returns null. The searcher is
	 * closed by try-with-resources before the finally block releases the reader.
	 */
	@Override
	public Document getFirstByRevisionAndTime(String revision, Integer revisionTime) throws IOException, IndexException {
		final IndexReader reader = getIndexReader();

		try {
			try (IndexSearcher searcher = new IndexSearcher(reader)) {
				BooleanQuery revAndTimeQuery = getByRevisionAndTimeQuery(revision, revisionTime);

				TopDocs docs = searcher.search(revAndTimeQuery, 1);
				if (docs.scoreDocs.length == 0) {
					throw new IndexException("Can't find document for revision " + revision);
				}

				int docId = docs.scoreDocs[0].doc;
				Document doc = searcher.doc(docId);
				return doc;
			}

		} finally {
			releaseIndexReader(reader);
		}
	}

	/**
	 * Runs the same revision-and-date query as getFirstByRevisionAndTime but keeps every matching
	 * document, because the builder returns true for each one.
	 */
	protected List<Document> getByRevisionAndTime(String revision, Integer revisionTime) throws IOException, IndexException {
		BooleanQuery revAndTimeQuery = getByRevisionAndTimeQuery(revision, revisionTime);
		final List<Document> foundDocs = new ArrayList<Document>();

		collectAnswerForQuery(revAndTimeQuery, new SimpleSearchResultBuilder() {
			@Override
			public boolean processDocument(final Document doc) {
				foundDocs.add(doc);
				return true;
			}
		});

		return foundDocs;
	}

	/*package*/
	BooleanQuery getByRevisionAndTimeQuery(String revision, int revisionTime) {
		// Both terms must match. The date is converted the same way buildRevisionDocument stores
		// it, so a document built without a date field (commit time of zero or less) can never
		// match. A null Integer passed by a caller fails when it is unboxed to int.
		TermQuery revQuery = new TermQuery(new Term("revision", revision));
		TermQuery revTimeQuery = new TermQuery(new Term("date", convertTimeToString(revisionTime)));

		BooleanQuery revAndTimeQuery = new BooleanQuery();
		revAndTimeQuery.add(revQuery, BooleanClause.Occur.MUST);
		revAndTimeQuery.add(revTimeQuery, BooleanClause.Occur.MUST);
		return revAndTimeQuery;
	}

	/**
	 * A commit indexed on several branches has one document per branch. The non-merging builder
	 * keeps each readable copy, and collectBranches folds them into one entry. The method returns
	 * null when no document passes the builder.
	 */
	@Override
	public RevisionInfo getLogEntryByRepoAndRevision(int repoId, String revision, ApplicationUser user) throws IndexException, IOException {
		Query repoAndRevisionQuery = getLogEntryByRepoAndRevisionQuery(repoId, revision);
		RevisionsListBuilder builder = new RevisionsListBuilder(user);
		collectAnswerForQuery(repoAndRevisionQuery, builder);
		if (builder.logEntries.isEmpty()) {
			return null;
		}
		return collectBranches(builder.logEntries);
	}

	/**
	 * Returns raw documents with no permission or repository-state check. extendDocs and
	 * decreaseDocs use it to rewrite every branch copy of a commit.
	 */
	private List<Document> getLogEntriesByRepoAndRevision(int repoId, String revision) throws IOException {
		Query repoAndRevisionQuery = getLogEntryByRepoAndRevisionQuery(repoId, revision);
		final List<Document> foundDocs = new ArrayList<Document>();
		collectAnswerForQuery(repoAndRevisionQuery, new SimpleSearchResultBuilder() {
			@Override
			public boolean processDocument(final Document doc) {
				foundDocs.add(doc);
				return true;
			}
		});
		return foundDocs;
	}

	private Query getLogEntryByRepoAndRevisionQuery(int repoId, String revision) {
		// The repository id is stored as a decimal string, so repository 7 must be queried as the
		// term "7".
		TermQuery repoQuery = new TermQuery(new Term("repository", Integer.toString(repoId)));
		TermQuery revisionQuery = new TermQuery(new Term("revision", revision));

		BooleanQuery repoAndRevisionQuery = new BooleanQuery();
		repoAndRevisionQuery.add(repoQuery, BooleanClause.Occur.MUST);
		repoAndRevisionQuery.add(revisionQuery, BooleanClause.Occur.MUST);
		return repoAndRevisionQuery;
	}

	/**
	 * merge "branch" information for all elements to the first
	 */
	private RevisionInfo collectBranches(ArrayList<RevisionInfo> logEntries) {
		//return first item with all branches information
		RevisionInfo firstLogEntry = logEntries.get(0);
		// The loop also visits the first entry itself, so the branches of every entry end up on
		// the one that is returned.
		for (RevisionInfo logEntry : logEntries) {
			firstLogEntry.mergeBranchInfo(logEntry);
		}
		return firstLogEntry;
	}

	/**
	 * The two sets are cleared for each processed document, so the result carries the keys and ids
	 * of the last document that hasAnswerForQuery hands in, not a union across branches.
	 */
	@Override
	public IssuesData getRevisionIssuesByRepoAndRevision(int repoId, String revision, ApplicationUser user) throws IndexException, IOException {
		Query repoAndRevisionQuery = getLogEntryByRepoAndRevisionQuery(repoId, revision);
		final Set<String> issueKeys = new HashSet<String>();
		final Set<String> issueIds = new HashSet<String>();
		hasAnswerForQuery(repoAndRevisionQuery, new SimpleSearchResultBuilder() {
			@Override
			public boolean processDocument(final Document doc) {
				issueKeys.clear();
				issueIds.clear();

				String[] theIssueKey = doc.getValues("key");
				String[] issueIdsStrings = doc.getValues("issue_id");
				issueKeys.addAll(Arrays.asList(theIssueKey));
				issueIds.addAll(Arrays.asList(issueIdsStrings));
				return true;
			}
		});
		return new IssuesData(issueKeys, issueIds);
	}

	/**
	 * The note is matched by its toString form, which is the exact form fillNotes stores, so a
	 * note whose content has since changed no longer matches. When several documents match, an
	 * arbitrary element of the HashSet is returned. A commit that cannot be resolved contributes a
	 * null element.
	 */
	@Override
	public RevisionInfo getLogEntryByNote(final int repoId, NoteInfo note) throws IndexException, IOException {
		TermQuery repoQuery = new TermQuery(new Term("repository", Integer.toString(repoId)));
		TermQuery noteQuery = new TermQuery(new Term("note", note.toString()));

		BooleanQuery query = new BooleanQuery();
		query.add(repoQuery, BooleanClause.Occur.MUST);
		query.add(noteQuery, BooleanClause.Occur.MUST);
		final Set<RevisionInfo> revisions = new HashSet<RevisionInfo>();
		collectAnswerForQuery(query, new SimpleSearchResultBuilder() {
			@Override
			public boolean processDocument(final Document doc) {
				revisions.add(populateRevisionInfo(doc));
				return true;
			}
		});
		return revisions.isEmpty() ? null : revisions.iterator().next();
	}

	/**
	 * Gathers notes from every branch copy of the commit in the repository. Documents without
	 * notes return false and contribute nothing.
	 */
	@Override
	public List<NoteInfo> getNotes(final int repoId, String revision) throws IndexException, IOException {
		TermQuery repoQuery = new TermQuery(new Term("repository", Integer.toString(repoId)));
		TermQuery revisionQuery = new TermQuery(new Term("revision", revision));

		BooleanQuery query = new BooleanQuery();
		query.add(repoQuery, BooleanClause.Occur.MUST);
		query.add(revisionQuery, BooleanClause.Occur.MUST);
		final List<NoteInfo> notes = new ArrayList<NoteInfo>();
		collectAnswerForQuery(query, new SimpleSearchResultBuilder() {
			@Override
			public boolean processDocument(final Document doc) {
				String[] storedNotes = doc.getValues("note");
				if (storedNotes.length == 0) return false;
				String revision = doc.get("revision");
				for (String stored : storedNotes) {
					// The split has a limit of three, so only the first two newlines separate
					// fields and everything after the second stays whole, keeping line breaks in
					// the last part. The first part is passed as the last constructor argument.
					String[] note = stored.split("\n", 3);
					notes.add(new NoteInfo(revision, note[1], note[2], note[0]));
				}
				return true;
			}
		});
		Collections.sort(notes, NOTES_COMPARATOR);
		return notes;
	}


	/**
	 * Returns the union of branch values over every document of the repository. Disabled state and
	 * permissions are not checked here.
	 */
	@Override
	public Set<String> getBranchesByRepository(int repoId) throws IndexException, IOException {
		final Set<String> branches = new HashSet<String>();

		TermQuery repoQuery = new TermQuery(new Term("repository", Integer.toString(repoId)));
		collectAnswerForQuery(repoQuery, new SimpleSearchResultBuilder() {
			@Override
			public boolean processDocument(final Document doc) {
				branches.addAll(Arrays.asList(doc.getValues("branch")));
				return true;
			}
		});
		return branches;
	}

	/**
	 * The revisions will be merged on the level of the following two indexed attributes:
	 * <ul>
	 * <li> revision
	 * <li> date
	 * </ul>
	 */
	@Override
	public List<RevisionInfo> getLogEntriesByProject(Collection<String> projectKeys, ApplicationUser user, int numberOfEntries) throws IndexException, IOException {
		// Validates the arguments, then returns null rather than an empty list while no index
		// directory exists.
		if (projectKeys == null || numberOfEntries < 0) {
			throw new IllegalArgumentException("getLogEntriesByProject(" + projectKeys + ", " + numberOfEntries + ")");
		}

		log.debug("getLogEntriesByProject(" + projectKeys + ", " + numberOfEntries + ")");

		if (!indexDirectoryExists()) {
			log.info("getLogEntriesByProject() " + INDICES_NOT_CREATED_WARNING);
			return null;
		}

		// DateTools strings at second resolution are fixed-width digits from year down to second,
		// so their lexical order equals time order. Reverse string sorting therefore puts the
		// newest commit first.
		Sort sort = new Sort(new SortField("date", SortField.STRING, true));

		BooleanQuery query = new BooleanQuery();

		if (!projectKeys.isEmpty()) {
			// With at least one project key, one SHOULD clause must match, so the project terms
			// act as an OR filter.
			query.setMinimumNumberShouldMatch(1);
		}

		for (String projectKey : projectKeys) {
			Term term = new Term("project", projectKey);
			query.add(new TermQuery(term), BooleanClause.Occur.SHOULD);
		}

		// Merging mode: a later hit with the same unique key as an earlier one only adds its
		// branches to that entry and returns false. The LinkedHashMap keeps the newest-first order
		// of the search.
		RevisionsListBuilder builder = new RevisionsListBuilder(user, true);
		collectAnswerForQuery(query, sort, numberOfEntries, builder);

		// filter according to the "Limit Git data" setting
		return revisionFilter.filterByLimitGitDataSetting(projectKeys, new ArrayList<RevisionInfo>(builder.mergedLogEntries.values()));
	}

	@Override
	public List<RevisionInfo> getLogEntriesByFilters(Collection<String> projectKeys, Set<String> allowedUserEmails, Set<String> rejectedUserEmails, Set<String> allowedIssueKeys, Set<String> rejectedIssueKeys, ApplicationUser user, int numberOfEntries, Collection<Integer> disabledReposIds) throws IndexException, IOException {
		// Builds an AND of groups in which each group is an OR of terms, then adds exclusions. For
		// example, projects {P}, emails {a, b} and rejected issues {P-3} become: project P AND
		// (email a OR email b) AND NOT key P-3.
		if (projectKeys == null || numberOfEntries < 0 || allowedUserEmails == null || rejectedUserEmails == null) {
			throw new IllegalArgumentException("getLogEntriesByFilters(" + projectKeys + ", " + allowedUserEmails + ", " + rejectedUserEmails + ", " + numberOfEntries + ")");
		}

		log.debug("getLogEntriesByFilters(" + projectKeys + ", " + allowedUserEmails + ", " + rejectedUserEmails + ", " + numberOfEntries + ")");

		if (!indexDirectoryExists()) {
			log.info("getLogEntriesByFilters() " + INDICES_NOT_CREATED_WARNING);
			return null;
		}

		Sort sort = new Sort(new SortField("date", SortField.STRING, true));

		BooleanQuery projectQuery = new BooleanQuery();

		if (!projectKeys.isEmpty()) {
			projectQuery.setMinimumNumberShouldMatch(1);
		}

		for (String projectKey : projectKeys) {
			Term term = new Term("project", projectKey);
			projectQuery.add(new TermQuery(term), BooleanClause.Occur.SHOULD);
		}

		//Allowed emails
		BooleanQuery userQuery1 = new BooleanQuery();

		if (!allowedUserEmails.isEmpty()) {
			userQuery1.setMinimumNumberShouldMatch(1);
		}

		for (String userKey : allowedUserEmails) {
			Term term = new Term("email", userKey);
			userQuery1.add(new TermQuery(term), BooleanClause.Occur.SHOULD);
		}

		//Allowed issues
		BooleanQuery issueQuery = new BooleanQuery();

		if (!allowedIssueKeys.isEmpty()) {
			issueQuery.setMinimumNumberShouldMatch(1);
		}

		for (String issueKey : allowedIssueKeys) {
			Term term = new Term("key", issueKey);
			issueQuery.add(new TermQuery(term), BooleanClause.Occur.SHOULD);
		}

		//Generate boolean query for all filters (AND)
		BooleanQuery finalQuery = new BooleanQuery();

		// Each group is added only when its set is non-empty, so an empty allowed set places no
		// restriction on that attribute.
		if (!projectKeys.isEmpty()) {
			finalQuery.add(projectQuery, BooleanClause.Occur.MUST);
		}

		if (!allowedUserEmails.isEmpty()) {
			finalQuery.add(userQuery1, BooleanClause.Occur.MUST);
		}

		if (!allowedIssueKeys.isEmpty()) {
			finalQuery.add(issueQuery, BooleanClause.Occur.MUST);
		}

		//Rejected userkeys
		if (rejectedUserEmails != null) {
			if (!rejectedUserEmails.isEmpty()) {
				for (String userKey : rejectedUserEmails) {
					Term term = new Term("email", userKey);
					finalQuery.add(new TermQuery(term), BooleanClause.Occur.MUST_NOT);
				}
			}
		}

		//Rejected issues
		if (rejectedIssueKeys != null) {
			if (!rejectedIssueKeys.isEmpty()) {
				for (String issueKey : rejectedIssueKeys) {
					Term term = new Term("key", issueKey);
					finalQuery.add(new TermQuery(term), BooleanClause.Occur.MUST_NOT);
				}
			}
		}

		//filter from disabled repos
		if (disabledReposIds != null) {
			if (!disabledReposIds.isEmpty()) {
				for (Integer repoId : disabledReposIds) {
					Term term = new Term("repository", repoId.toString());
					finalQuery.add(new TermQuery(term), BooleanClause.Occur.MUST_NOT);
				}
			}
		}

		// Non-merging builder: each branch copy of a commit becomes a separate entry in the
		// result.
		RevisionsListBuilder builder = new RevisionsListBuilder(user);
		collectAnswerForQuery(finalQuery, sort, numberOfEntries, builder);

		// filter according to the "Limit Git data" setting
		return revisionFilter.filterByLimitGitDataSetting(projectKeys, builder.logEntries);
	}

	/**
	 * Matches commits whose key field names any issue with this version as a fix version or an
	 * affected version. The HashSet removes issues that appear in both lists.
	 */
	@Override
	public List<RevisionInfo> getLogEntriesByVersion(Version version, ApplicationUser user, int numberOfEntries) throws IndexException, IOException {
		if (version == null || numberOfEntries < 0) {
			throw new IllegalArgumentException("getLogEntriesByVersion(" + version + ")");
		}

		log.debug("getLogEntriesByVersion(" + version + ", " + numberOfEntries + ")");

		if (!indexDirectoryExists()) {
			log.info("getLogEntriesByVersion() " + INDICES_NOT_CREATED_WARNING);
			return null;
		}

		Collection<Issue> issues = new HashSet<Issue>();
		issues.addAll(versionManager.getIssuesWithFixVersion(version));
		issues.addAll(versionManager.getIssuesWithAffectsVersion(version));

		// The clause limit is a static, process-wide Lucene setting. With a limit of 1024 and 1500
		// matching issues, it is raised to 1500 for this search and restored in the finally block,
		// even if the search throws.
		final int maxClauses = BooleanQuery.getMaxClauseCount();
		if (issues.size() > maxClauses) {
			BooleanQuery.setMaxClauseCount(issues.size());
		}

		BooleanQuery query = new BooleanQuery();
		for (Issue issue : issues) {
			String key = issue.getKey();
			TermQuery termQuery = new TermQuery(new Term("key", key));
			query.add(termQuery, BooleanClause.Occur.SHOULD);
		}
		Sort sort = new Sort(new SortField("date", SortField.STRING, true));
		RevisionsListBuilder builder = new RevisionsListBuilder(user, true);
		try {
			collectAnswerForQuery(query, sort, numberOfEntries, builder);
		} finally {
			BooleanQuery.setMaxClauseCount(maxClauses);
		}

		// Only the version's own project is offered to the limit filter; when the version has no
		// project, the filter receives an empty set.
		Collection<String> projectKeys = (version.getProjectObject() == null) ? Collections.<String>emptySet() : Arrays.asList(version.getProjectObject().getKey());
		return revisionFilter.filterByLimitGitDataSetting(projectKeys, new ArrayList<RevisionInfo>(builder.mergedLogEntries.values()));
	}

	/**
	 * Integer.MAX_VALUE selects the collectAnswerForQuery path, so every matching document is
	 * processed.
	 */
	@Override
	public List<RevisionInfo> getLogEntriesByIssues(Collection<String> issuesKeys) throws IndexException, IOException {
		return getLogEntriesByIssues(issuesKeys, Integer.MAX_VALUE);
	}

	/**
	 * A hit count of 1 selects the hasAnswerForQuery path. The method returns the first entry
	 * after sorting, or null when there is no index or no match.
	 */
	@Override
	public RevisionInfo hasLogEntriesByIssues(Collection<String> issuesKeys) throws IndexException, IOException {
		List<RevisionInfo> res = getLogEntriesByIssues(issuesKeys, 1);
		return (res == null || res.isEmpty()) ? null : res.get(0);
	}

	private List<RevisionInfo>  getLogEntriesByIssues(Collection<String> issuesKeys, int numHits) throws IndexException, IOException {
		log.debug("Retrieving revisions for issues: " + issuesKeys.toString());
		if (!indexDirectoryExists()) {
			log.info(INDICES_NOT_CREATED_WARNING);
			return null;
		}

		Query query = buildQueryByIssuesKeys(issuesKeys);
		final Map<String, RevisionInfo> logEntries = new HashMap<String, RevisionInfo>();
		final Map<Integer, List<String>> projectMappingsPerRepo = new HashMap<Integer, List<String>>();
		final Collection<String> projectKeys = new HashSet<String>();

		// Project keys are derived from the issue keys; for example, "ABC-12" gives "ABC". The set
		// collapses several issues of the same project into one key.
		for (String issueKey : issuesKeys) {
			projectKeys.add(JiraKeyUtils.getProjectKeyFromIssueKey(issueKey));
		}

		SimpleSearchResultBuilder builder = new SimpleSearchResultBuilder() {
			@Override
			public boolean processDocument(final Document doc) {

				// Documents from unknown, disabled or inactive repositories are skipped, which
				// keeps them out of both the result and the hit count.
				int repositoryId = Integer.parseInt(doc.get("repository"));
				SingleGitManager manager = (SingleGitManager) multipleGitRepositoryManager.getGitManager(repositoryId);

				//we should remove entries for disabled repos
				//there are no entries if repo was never indexed
				if (manager == null) return false;
				if (manager.isDisabled() || !manager.isActive()) return false;

				RevisionInfo revInfo = populateRevisionInfo(doc);

				if (null == revInfo) return false;

				// Entries are keyed by the inherited getUniqueKey, so another branch copy of the
				// same commit only extends the branch list and returns false.
				if (logEntries.containsKey(getUniqueKey(revInfo))) {
					RevisionInfo existingRevInfo = logEntries.get(getUniqueKey(revInfo));
					existingRevInfo.mergeBranchInfo(revInfo);
					return false;
				} else {
					// filter according to the "Limit Git data" setting
					boolean suppress =revisionFilter.shouldBeSuppressedByLimitGitDataSetting(projectKeys, manager, projectMappingsPerRepo);
					if (!suppress) logEntries.put(getUniqueKey(revInfo), revInfo);
					return !suppress;
				}
			}
		};
		if (numHits == 1) {
			hasAnswerForQuery(query, builder);
		} else {
			collectAnswerForQuery(query, builder);
		}

		List<RevisionInfo> result = new ArrayList<RevisionInfo>(logEntries.values());
		// Sorts newest commit time first. Ties are ordered by ascending repository id and then by
		// commit name. For example, times 200 and 100 give minus the comparison of 200 to 100,
		// which is -1, so the commit at 200 comes first.
		Collections.sort(result, new Comparator<RevisionInfo>() {
			@Override
			public int compare(RevisionInfo o1, RevisionInfo o2) {
				try {
					long commitTime1 = o1.getCommit().getCommitTime();
					long commitTime2 = o2.getCommit().getCommitTime();

					if (commitTime1 == commitTime2) {
						if (o1.getRepositoryId() == o2.getRepositoryId()) {
							return o1.getCommit().getName().compareTo(o2.getCommit().getName());
						}
						return Integer.valueOf(o1.getRepositoryId()).compareTo(Integer.valueOf(o2.getRepositoryId()));
					}

					return -Long.valueOf(commitTime1).compareTo(Long.valueOf(commitTime2));
				} catch (Exception ex) {
					// Any exception inside the comparator is rethrown unchecked, because
					// Comparator.compare cannot declare checked exceptions.
					throw Throwables.propagate(ex);
				}
			}
		});
		return result;
	}

	/**
	 * Unions the issue keys and ids of every document on the given branches. Unlike
	 * getLogEntriesByIssues, it skips only unknown or disabled repositories and does not check
	 * whether a repository is active.
	 */
	@Override
	public IssuesData getIssueDataByBranches(final Set<String> branchNames) throws IndexException, IOException {
		log.debug("Retrieving issues for branches: " + branchNames.toString());
		if (!indexDirectoryExists()) {
			log.info(INDICES_NOT_CREATED_WARNING);
			return null;
		}

		Query query = buildQueryByBranchNames(branchNames);

		final Set<String> issueKeys = new HashSet<String>();
		final Set<String> issueIds = new HashSet<String>();

		SimpleSearchResultBuilder builder = new SimpleSearchResultBuilder() {
			@Override
			public boolean processDocument(final Document doc) {

				int repositoryId = Integer.parseInt(doc.get("repository"));
				SingleGitManager manager = (SingleGitManager) multipleGitRepositoryManager.getGitManager(repositoryId);

				//we should remove entries for disabled repos
				//there are no entries if repo was never indexed
				if (manager == null) return false;
				if (manager.isDisabled()) return false;

				String[] theIssueKey = doc.getValues("key");
				String[] issueIdsStrings = doc.getValues("issue_id");
				issueKeys.addAll(Arrays.asList(theIssueKey));
				issueIds.addAll(Arrays.asList(issueIdsStrings));

				return true;
			}
		};

		collectAnswerForQuery(query, builder);

		return new IssuesData(issueKeys, issueIds);
	}

	@Override
	public Set<String> getAllIssueKeys() throws IndexException, IOException {
		log.debug("Retrieving all issues keys");
		if (!indexDirectoryExists()) {
			log.info(INDICES_NOT_CREATED_WARNING);
			return null;
		}

		// Scans the whole index, so the cost grows with the number of documents.
		Query query = new MatchAllDocsQuery();

		final Set<String> issueKeys = new HashSet<String>();

		SimpleSearchResultBuilder builder = new SimpleSearchResultBuilder() {
			@Override
			public boolean processDocument(final Document doc) {

				int repositoryId = Integer.parseInt(doc.get("repository"));
				SingleGitManager manager = (SingleGitManager) multipleGitRepositoryManager.getGitManager(repositoryId);

				//we should remove entries for disabled repos
				//there are no entries if repo was never indexed
				if (manager == null) return false;
				if (manager.isDisabled()) return false;

				// Every "key" value is collected, so all keys on a multi-issue document are
				// included.
				issueKeys.addAll(Arrays.asList(doc.getValues("key")));

				return true;
			}
		};

		collectAnswerForQuery(query, builder);

		return issueKeys;
	}

	/**
	 * When the index directory is missing there is nothing to remove, so the method only logs.
	 * Otherwise it delegates to the inherited removal.
	 */
	@Override
	public void remove(Integer repoId) throws IOException {
		log.debug("remove revision indexes for repository " + repoId);
		if (!indexDirectoryExists()) {
			log.info(INDICES_NOT_CREATED_WARNING);
			return;
		}

		super.remove(repoId);

		log.debug("remove revision indexes finished");
	}

	/**
	 * Replays issue link changes recorded after the stored file offset. An added link extends the
	 * commit's documents with the key; anything else removes the key. After the loop, the new file
	 * length is saved as the offset for the next call.
	 */
	@Override
	public void applyLatestCommitIssueChanges(SingleGitManager singleGitManager) throws IOException {

		CachedRepositoryInfo.Info cacheInfo = singleGitManager.getCachedInfo().getInfo();

		long lastSizeOfIssueCommitChangesFile = cacheInfo.getLastSizeOfIssueCommitChangesFile();
		CommitIssueChangesService.ReadResult res = null;

		// Returning here, before readTail, leaves the stored offset unchanged, so these changes
		// are read again on a later call.
		if (!createIndexIfNeeded()) {
			return;
		}

		IndexWriter writer = getIndexWriter(false);
		IndexReader reader = getIndexReader();
		try {
			res = commitIssueChangesService.readTail(lastSizeOfIssueCommitChangesFile);

			if (res == null)
				return;

			if (res.changes == null)
				return;

			for (CommitIssueChange change : res.changes) {
				try {
					RevCommit logEntry = singleGitManager.getLogEntry(change.getCommitHash());
					// Skips the change unless the commit still resolves and its commit time equals
					// the recorded time.
					if (logEntry == null || logEntry.getCommitTime() != change.getCommitTime())
						continue;
					// Boolean.TRUE.equals treats a null flag the same as false, so such a change
					// is handled as a removal.
					if (Boolean.TRUE.equals(change.isAdded()))
						extendDocs(change.getCommitHash(), Collections.singletonList(change.getIssueKey()), Collections.<NoteInfo>emptyList(), writer, logEntry, singleGitManager);
					else
						decreaseDocs(change.getCommitHash(), singleGitManager.getId(), Collections.singletonList(change.getIssueKey()), writer);
				} catch (Throwable e) {
					log.error(e);
				}
			}

		} finally {
			// The offset advances whenever a tail was read, including when individual changes
			// failed, so failed changes are not retried.
			if (res != null)
				cacheInfo.setLastSizeOfIssueCommitChangesFile(res.fileLength);
			releaseIndexReader(reader);
		}


	}

	/**
	 * Adds issue keys, and optionally notes, to every branch document of the commit in this
	 * repository. When the commit has no document yet, one is built for each branch that contains
	 * it.
	 */
	private void extendDocs(String commitHash, Collection<String> newIssueKeys, List<NoteInfo> notes, IndexWriter writer, RevCommit logEntry, SingleGitManager singleGitManager) throws IOException, IndexException {
		List<Document> docs = getLogEntriesByRepoAndRevision(singleGitManager.getId(), commitHash);
		if (docs.isEmpty()) {
			//insert new documents
			List<String> branches = singleGitManager.getBranches(logEntry);
			for (String branch : branches) {
				docs.add(buildRevisionDocument(singleGitManager.getId(), branch, logEntry, notes));
			}
		}

		for (Document doc : docs) {
			String[] existentIssueKeys = doc.getValues("key");
			Set<String> issueKeys = new HashSet<String>();
			issueKeys.addAll(Arrays.asList(existentIssueKeys));
			issueKeys.addAll(newIssueKeys);
			// A document is left untouched when the union adds nothing. With existing keys {A-1},
			// adding A-1 keeps the size at 1, but adding B-2 gives a size of 2 and the key, issue
			// and project fields are rebuilt by the inherited fillIssueData.
			if (issueKeys.size() == existentIssueKeys.length) {
				continue;
			}
			doc.removeFields("key");
			doc.removeFields("issue_id");
			doc.removeFields("project");
			fillIssueData(doc, issueKeys);
		}

		// Notes are replaced only when a non-empty list is given. applyLatestCommitIssueChanges
		// passes an empty list, so the stored notes are kept.
		if (!notes.isEmpty()) {
			for (Document doc : docs) {
				doc.removeFields("note");
				fillNotes(doc, notes);
			}
		}

		// All documents for the repository and revision are deleted and the whole list is added
		// back, including unchanged ones, so no duplicates remain.
		writer.deleteDocuments(getLogEntryByRepoAndRevisionQuery(singleGitManager.getId(), commitHash));
		writer.addDocuments(docs);
		commit(writer);
	}

	/**
	 * Removes the given keys from each branch document of the commit. With keys {A-1, B-2},
	 * removing A-1 leaves {B-2} and the document is rewritten. With {A-1} alone, nothing is left,
	 * so the document is not added back after the delete.
	 */
	private void decreaseDocs(String commitHash, Integer repoId, List<String> issueKeysToBeDeleted, IndexWriter writer) throws IOException, IndexException {
		List<Document> docs = getLogEntriesByRepoAndRevision(repoId, commitHash);
		List<Document> newDocs = new ArrayList<Document>();
		for (Document doc : docs) {
			String[] issueKeys = doc.getValues("key");
			Set<String> newIssueKeysLst = new HashSet<String>();
			newIssueKeysLst.addAll(Arrays.asList(issueKeys));
			newIssueKeysLst.removeAll(issueKeysToBeDeleted);

			if (!newIssueKeysLst.isEmpty()) {
				newDocs.add(doc);
				doc.removeFields("key");
				doc.removeFields("issue_id");
				doc.removeFields("project");
				fillIssueData(doc, newIssueKeysLst);
			}
		}
		writer.deleteDocuments(getLogEntryByRepoAndRevisionQuery(repoId, commitHash));
		writer.addDocuments(newDocs);
		commit(writer);
	}

	/**
	 * Brings one branch up to date. It chooses a start revision, walks the commits up to the
	 * branch tip, adds a document for each commit that mentions a key, runs every commit
	 * processor, and finally records the tip as indexed in the repository's cached info.
	 */
	@Override
	public void updateBranchIndex(int repoId, String branchName, Map<String, String> allBranches, SingleGitManager singleGitManager, Collection<CommitProcessor> commitProcessors) throws IOException, IndexException {
		
		String branchId = allBranches.get(branchName);

		String latestIndexedRevision = singleGitManager.getCachedInfo().getInfo().getIndexedBranches().get(branchName);
		CachedRepositoryInfo.Info cacheInfo = singleGitManager.getCachedInfo().getInfo();

		long lastSizeOfIssueCommitChangesFile = cacheInfo.getLastSizeOfIssueCommitChangesFile();

		// Recorded revisions without an index directory would make the walk skip commits, so the
		// recorded revisions are cleared and the branch is walked from scratch.
		if (!indexDirectoryExists() && latestIndexedRevision != null) {
			//the index is missing although indexed revisions were recorded
			multipleGitRepositoryManager.clearLastIndexedRevisionsForARepo(singleGitManager);
			latestIndexedRevision = null;
		}

		if (!createIndexIfNeeded()) {
			return;
		}

		if (log.isDebugEnabled()) {
			log.debug("Branch: " + branchName);
			log.debug("Last index revision: " + latestIndexedRevision);
		}

		if (null != latestIndexedRevision && branchId.equals(latestIndexedRevision)) {
			//repository is up to date
			log.debug("Branch index is up-to-date");
			return;
		}

		//if current tip is not a child of latest indexed revision then branch was not simply updated:
		//	the branch index is removed and the branch is indexed again
		boolean initialIndex = false;
		// When the tip no longer descends from the last indexed revision, the branch history was
		// rewritten. Its documents and branch entry are dropped, and the branch is indexed again
		// from its start point.
		if (latestIndexedRevision != null && !singleGitManager.isChild(latestIndexedRevision, branchId)) {
			removeEntriesByBranch(repoId, branchName);
			singleGitManager.deleteBranchEntry(branchName);
			//remove latest indexed reference just in case it's the removed branch
			latestIndexedRevision = null;

			if (branchName.equals(singleGitManager.getLastIndexedRef())) {
				//then we just deleted last indexed reference entry...
				singleGitManager.resetLastIndexedCommitInfo();
			}
		}
		String mainBranchName = singleGitManager.getNonEmptyMainBranch();
		String headId = singleGitManager.getRefId(singleGitManager.getRefFullName(mainBranchName));

		//If there is no main branch or it's empty, headId is null and no base commit can be determined for a new branch
		if (log.isDebugEnabled()) {
			log.debug("Head Id is: " + headId);
		}
		// For a branch that was never indexed and whose tip differs from the main branch head,
		// walking starts at their merge base, skipping shared history. A non-main branch whose tip
		// equals the head is only recorded as indexed, without walking any commits.
		if (headId != null && latestIndexedRevision == null && !branchId.equals(headId)) {
			RevCommit base = singleGitManager.getMergeBase(headId, branchId);
			latestIndexedRevision = (base != null) ? base.getId().getName() : null;

			log.debug("Branch was never indexed. Assuming start point: " + latestIndexedRevision);
		} else if (headId != null && latestIndexedRevision == null && branchId.equals(headId) && !mainBranchName.equals(branchName)) {
			//do not index "head" branch
			singleGitManager.getCachedInfo().getInfo().getIndexedBranches().put(branchName, branchId);
			return;
		} else {
			if (log.isDebugEnabled()) {
				log.info("Latest indexed revision is: " + latestIndexedRevision);
			}
		}

		if (log.isDebugEnabled()) {
			log.info("Updating to: " + branchId);
		}

		// The walk counts as initial when no last indexed date exists yet; this flag is passed to
		// the commit processors.
		initialIndex = null == singleGitManager.getLastIndexedDate();

		Collection<RevCommit> logEntries = null;
		try {
			logEntries = singleGitManager.getLogEntries(latestIndexedRevision, branchId);
		} catch (InactiveRepositoryException ex) {
			// An inactive repository ends the update before any cached info is changed.
			return;
		}
		// Starts from the previously recorded commit date, so only a newer indexed commit replaces
		// it.
		long lastLogEntryTime = singleGitManager.getLastIndexedCommitDate();
		RevCommit lastLogEntry = null;

		IndexWriter writer = getIndexWriter(false);
		IndexReader reader = getIndexReader();

		try {
			final Map<String, String> allNoteRefs = singleGitManager.getNoteNamespaces();

			for (final RevCommit logEntry : logEntries) {
				List<NoteInfo> notes = singleGitManager.findNoteByLogEntry(logEntry, allNoteRefs);
				// A commit counts as an issue commit only when its message is non-empty and a key
				// appears in the message or in one of its notes.
				boolean issueCommit = StringUtils.isNotEmpty(logEntry.getFullMessage()) && isJiraKeyPresent(logEntry, notes);
				boolean newForRepoAndCommit = !hasDocument(repoId, logEntry.getId(), reader);


				// A document is added only when this repository and branch have none for the
				// commit yet, which keeps a repeated walk from duplicating documents.
				if (issueCommit && !hasDocument(repoId, branchName, logEntry.getId(), reader)) {

					Document doc = null;
					// When another document for the commit already exists, possibly from another
					// repository because the lookup matches revision and date only, its fields are
					// copied under this repository and branch instead of being rebuilt.
					if (!newForRepoAndCommit) {
						Document existentDoc = getFirstByRevisionAndTime(logEntry.getName(), logEntry.getCommitTime());
						doc = (existentDoc != null) ? copyRevisionDocument(existentDoc, repoId, branchName) : null;
					}
					if (doc == null) {
						//we haven't indexed this commit yet OR we need to extend branch info, so insert new doc
						doc = buildRevisionDocument(repoId, branchName, logEntry, notes);
					}

					if (log.isDebugEnabled()) {
						log.debug("Adding document for repository=" + repoId + "; branch=" + branchName + "; revision=" + logEntry.getId());
					}
					writer.addDocument(doc);

					if (logEntry.getCommitTime() > lastLogEntryTime) {
						lastLogEntry = logEntry;
						lastLogEntryTime = logEntry.getCommitTime();
					}
				}

				// Processors are called for every walked commit, including commits without issue
				// keys, together with the flags computed above.
				for (CommitProcessor commitProcessor : commitProcessors) {
					commitProcessor.processLogEntry(logEntry, branchName, singleGitManager, new CommitProcessor.CommitProperties(issueCommit, newForRepoAndCommit, initialIndex));
				}

			}

			commit(writer);
		} finally {
			releaseIndexReader(reader);
		}

		// The last indexed ref and date are updated only when a newer issue commit was indexed in
		// this walk.
		if (lastLogEntry != null) {
			//Record the date for the next update if there are no other changes to the repository.
			singleGitManager.setLastIndexedRef(branchName);
			singleGitManager.setLastIndexedCommitDate(lastLogEntry.getCommitTime());
		}

		if (log.isDebugEnabled()) {
			log.debug("Setting last indexed version to " + branchId);
		}

		// Recording the tip lets the next call return early when the branch has not moved.
		singleGitManager.getCachedInfo().getInfo().getIndexedBranches().put(branchName, branchId);

	}

	/**
	 * All index commits in this class go through this single package-private method.
	 */
	void commit(IndexWriter writer) throws IOException {
		writer.commit();
	}


	/**
	 * Finds notes that contain keys but are not yet in the index, then rebuilds the keys of each
	 * affected commit from its message and current notes. Each commit is written and committed by
	 * extendDocs.
	 */
	@Override
	public void updateNotesIndex(List<NoteInfo> allNotes, SingleGitManager singleGitManager) throws IndexException, IOException {

		if (!createIndexIfNeeded()) {
			return;
		}

		log.debug("Started notes reindex");

		IndexWriter writer = getIndexWriter(false);

		Set<String> missedRevisions = findCommitsWithUnprocessedNotes(allNotes, singleGitManager);
		final Map<String, String> allNoteRefs = singleGitManager.getNoteNamespaces();

		for (String revision : missedRevisions) {
			RevCommit logEntry = singleGitManager.getLogEntry(revision, true);
			if (null == logEntry) continue;

			List<NoteInfo> notes = singleGitManager.findNoteByLogEntry(logEntry, allNoteRefs);

			//note was removed and current revision does not contain any issue keys
			if (!isJiraKeyPresent(logEntry, notes)) {
				continue;
			}

			// Collects keys from the message and from every non-null note, so extendDocs receives
			// the full current key set for the commit.
			Set<String> keys = new HashSet<String>(getIssueKeysFromString(logEntry.getFullMessage()));
			for (NoteInfo note : notes) {
				if (null != note) keys.addAll(getIssueKeysFromString(note.getContent()));
			}

			extendDocs(logEntry.name(), keys, notes, writer, logEntry, singleGitManager);
		}

	}

	/**
	 * Notes without a key are ignored. A note that getLogEntryByNote cannot find in its stored
	 * form marks its commit as missed, and the set keeps each commit only once.
	 */
	private Set<String> findCommitsWithUnprocessedNotes(List<NoteInfo> allNotes, SingleGitManager singleGitManager) throws IndexException, IOException {
		Set<String> missedRevisions = new HashSet<String>();

		for (NoteInfo note : allNotes) {
			if (!isKeyInString(StringUtils.upperCase(note.getContent()))) {
				continue;
			}

			RevisionInfo revision = getLogEntryByNote(singleGitManager.getId(), note);
			if (null == revision) {
				log.debug("Missed revision: " + note.getCommitId());
				missedRevisions.add(note.getCommitId());
			}
		}
		return missedRevisions;
	}


	private Query getQueryForUpdate(int repoId, String branchName, RevCommit commit) {
		TermQuery repoQuery = new TermQuery(new Term("repository", Integer.toString(repoId)));
		TermQuery branchQuery = new TermQuery(new Term("branch", branchName));
		TermQuery revQuery = new TermQuery(new Term("revision", commit.name()));

		BooleanQuery repoAndRevQuery = new BooleanQuery();
		repoAndRevQuery.add(repoQuery, BooleanClause.Occur.MUST);
		repoAndRevQuery.add(branchQuery, BooleanClause.Occur.MUST);
		repoAndRevQuery.add(revQuery, BooleanClause.Occur.MUST);
		return repoAndRevQuery;
	}

	/**
	 * When the index directory is missing there is nothing to remove, so the method only logs.
	 * Otherwise it delegates to the inherited removal.
	 */
	@Override
	public void removeEntriesByBranch(final Integer repoId, final String branchName) throws IOException {
		if (!indexDirectoryExists()) {
			log.info(INDICES_NOT_CREATED_WARNING);
			return;
		}
		super.removeEntriesByBranch(repoId, branchName);
	}

	/**
	 * The message is upper-cased before the check, so a key written in lower case is tested in
	 * upper-case form. Notes are checked only when the message has no key.
	 */
	private boolean isJiraKeyPresent(RevCommit logEntry, List<NoteInfo> notes) {
		String logMessageUpperCase = StringUtils.upperCase(logEntry.getFullMessage());
		boolean result = isKeyInString(logMessageUpperCase);
		if (!result) {
			for (NoteInfo note : notes) {
				if (isKeyInString(StringUtils.upperCase(note.getContent()))) return true;
			}
		}
		return result;
	}

	/**
	 * Package-private wrapper, so every key check in this class goes through one method.
	 */
	boolean isKeyInString(String str) {
		return JiraKeyUtils.isKeyInString(str);
	}

	/**
	 * Extends the inherited base document with message, notes, author, committer, email and date.
	 * Fields are not analyzed, so queries must match whole values exactly.
	 */
	private Document buildRevisionDocument(int repoId, String branchName, RevCommit logEntry, List<NoteInfo> notes) {
		Document doc = buildDocument(repoId, branchName, logEntry, notes);

		doc.add(new Field("message", logEntry.getFullMessage(), Field.Store.YES, Field.Index.NOT_ANALYZED));
		// add the note to the index
		fillNotes(doc, notes);

		if (logEntry.getAuthorIdent() != null) {
			doc.add(new Field("author", logEntry.getAuthorIdent().getName(), Field.Store.YES, Field.Index.NOT_ANALYZED));
		}
		if (logEntry.getCommitterIdent() != null) {
			doc.add(new Field("committer", logEntry.getCommitterIdent().getName(), Field.Store.YES, Field.Index.NOT_ANALYZED));
		}

		doc.add(new Field("email", logEntry.getAuthorIdent().getEmailAddress(), Field.Store.YES, Field.Index.NOT_ANALYZED));

		// A commit time of zero or less produces no date field, so the revision-and-date query can
		// never find that document.
		if (logEntry.getCommitTime() > 0) {
			doc.add(new Field("date", convertTimeToString(logEntry.getCommitTime()), Field.Store.YES, Field.Index.NOT_ANALYZED));
		}

		return doc;
	}

	/**
	 * Copies every stored field except repository and branch, which are set from the arguments.
	 * The field list must match what buildRevisionDocument and the base document store, or copies
	 * silently lose data.
	 */
	private Document copyRevisionDocument(Document doc, int repoId, String newBranchName) {
		Document newDoc = new Document();
		newDoc.add(new Field("repository", String.valueOf(repoId), Field.Store.YES, Field.Index.NOT_ANALYZED));
		newDoc.add(new Field("branch", newBranchName, Field.Store.YES, Field.Index.NOT_ANALYZED));

		copyField(doc, newDoc, "revision");
		copyField(doc, newDoc, "key");
		copyField(doc, newDoc, "issue_id");
		copyField(doc, newDoc, "project");
		copyField(doc, newDoc, "message");
		copyField(doc, newDoc, "note");

		copyField(doc, newDoc, "author");
		copyField(doc, newDoc, "committer");
		copyField(doc, newDoc, "email");
		copyField(doc, newDoc, "date");

		return newDoc;
	}

	/**
	 * Multi-valued fields are copied value by value; a field the source lacks adds nothing.
	 */
	private void copyField(Document doc, Document newDoc, String fieldName) {
		String[] values = doc.getValues(fieldName);
		for (String value : values) {
			newDoc.add(new Field(fieldName, value, Field.Store.YES, Field.Index.NOT_ANALYZED));
		}
	}

	private void fillNotes(Document doc, List<NoteInfo> notes) {
		for (NoteInfo note : notes) {
			// Null notes are skipped. Each note is stored in its toString form, which is the exact
			// term getLogEntryByNote searches for.
			if (null != note) doc.add(new Field("note", note.toString(), Field.Store.YES, Field.Index.NOT_ANALYZED));
		}
	}

	/**
	 * Returns null when the stored revision no longer resolves to a commit in its repository;
	 * callers drop such documents.
	 */
	private RevisionInfo populateRevisionInfo(Document doc) {
		int repositoryId = Integer.parseInt(doc.get("repository"));
		SingleGitManager manager = (SingleGitManager) multipleGitRepositoryManager.getGitManager(repositoryId);
		String revision = doc.get("revision");
		RevCommit logEntry = manager.getLogEntry(revision);
		if (logEntry == null) {
			log.debug("GitPluginIndexManagerImpl.populateRevisionInfo(). Could not find log message for revision: " + doc.get("revision"));
			return null;
		}

		RevisionInfo revInfo = new RevisionInfo();
		revInfo.setRepositoryId(repositoryId);

		String[] branches = doc.getValues("branch");
		revInfo.getBranches().addAll(Arrays.asList(branches));

		List<NoteInfo> noteInfos = Lists.transform(Arrays.asList(doc.getValues("note")), NoteInfo.FROM_INDEXED);

		// The transformed list is a lazy view that cannot be sorted in place, so it is copied into
		// an ArrayList before sorting.
		noteInfos = new ArrayList<NoteInfo>(noteInfos);
		Collections.sort(noteInfos, NOTES_COMPARATOR);

		revInfo.setCommit(logEntry);
		revInfo.setNotes(noteInfos);
		return revInfo;
	}

	private String convertTimeToString(int commitTime) {
		// Commit times are in seconds. The 1000L multiplier forces long arithmetic, so a value
		// such as 2,000,000,000 seconds does not overflow int when converted to milliseconds.
		return DateTools.timeToString(commitTime * 1000L, DateTools.Resolution.SECOND);
	}

	/**
	 * Turns hits into RevisionInfo entries for one user. In plain mode every readable copy is kept
	 * in logEntries. In merging mode copies are folded by unique key into mergedLogEntries. It
	 * returns true only when a new entry was added.
	 */
	private class RevisionsListBuilder implements SearchResultBuilder {

		private final ApplicationUser user;
		private final boolean mergeBranches;

		public final ArrayList<RevisionInfo> logEntries = new ArrayList<RevisionInfo>();
		public final Map<String, RevisionInfo> mergedLogEntries = new LinkedHashMap<String, RevisionInfo>();


		public RevisionsListBuilder(ApplicationUser user) {
			this(user, false);
		}

		public RevisionsListBuilder(ApplicationUser user, boolean mergeBranches) {
			this.user = user;
			this.mergeBranches = mergeBranches;
		}

		@Override
		public boolean processDocument(final Document doc) {

			int repositoryId = Integer.parseInt(doc.get("repository"));
			SingleGitManager manager = (SingleGitManager) multipleGitRepositoryManager.getGitManager(repositoryId);
			// Documents of repositories the manager no longer knows are logged as a consistency
			// problem and skipped.
			if (manager == null) {
				// consistency problem: documents for non-existing repository
				log.warn("Revisions Index contains documents for non-existent repository : repoId = " + repositoryId);
				return false;
			}
			//we should remove entries for disabled repos
			//there are no entries if repo was never indexed
			if (manager.isDisabled()) return false;

			String revision = doc.get("revision");

			String[] issueKeys = doc.getValues("key");
			if (issueKeys == null) {
				log.warn("getLogEntriesByProject() Revision " + revision + " does not have any issues.");
				return false;
			}
			boolean hasPermission = false;
			// Stops at the first key whose issue exists and is readable by the user. Keys that do
			// not resolve to an issue are ignored, and a document with no readable issue is
			// dropped.
			for (int index = 0; !hasPermission && index < issueKeys.length; index++) {
				Issue issue = issueManager.getIssueObject(issueKeys[index]);
				if (issue != null) {
					hasPermission = permissionManager.hasReadAccess(issue, user);
				}
			}

			if (hasPermission) {
				RevisionInfo revInfo = populateRevisionInfo(doc);
				if (revInfo != null) {
					if (!mergeBranches) {
						logEntries.add(revInfo);
						return true;
					} else {
						//we need to merge revisions on the level of the following two attributes:
						//revision
						//date
						if (mergedLogEntries.containsKey(getUniqueKey(revInfo))) {
							RevisionInfo existingRevInfo = mergedLogEntries.get(getUniqueKey(revInfo));
							existingRevInfo.mergeBranchInfo(revInfo);
							return false;
						} else {
							mergedLogEntries.put(getUniqueKey(revInfo), revInfo);
							return true;
						}
					}
				}
			}
			return false;
		}

		@Override
		public void setTotalHits(int number) {
			logEntries.ensureCapacity(number);
		}
	}
}
