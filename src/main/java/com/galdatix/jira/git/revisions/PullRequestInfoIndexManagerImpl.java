/*
 * Stores one serialized TotalInfo per pull request id and revision pair in a Lucene index set up
 * by the parent IndexManagerImpl. A write first looks for an existing entry with the same pair and
 * adds a document only when none is found; a read runs an exact two-term query, and removal drops
 * every revision of a pull request. Values are kept as JSON text written and parsed with Jackson's
 * ObjectMapper.
 */
package com.galdatix.jira.git.revisions;

import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.index.IndexException;
import com.galdatix.jira.git.issuetabpanels.summary.bean.TotalInfo;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.TermQuery;
import org.codehaus.jackson.map.ObjectMapper;

public class PullRequestInfoIndexManagerImpl extends IndexManagerImpl implements PullRequestInfoIndexManager {
    /**
     * Field names shared by buildDocument, the lookup query and deletion; changing one makes
     * documents already in the index unreachable.
     */
    public static String FIELD_PULL_REQUEST = "pullrequest";
    public static String FIELD_TOTAL_INFO = "totalinfo";

    protected PullRequestInfoIndexManagerImpl(LuceneIndexAccessor indexAccessor,
                                              IssueManager issueManager) {
        super(PULLREQUEST_INDEX_DIRECTORY, indexAccessor, issueManager);
        // Makes sure the index exists before the first lookup; setPullRequestInfo repeats this
        // before each write.
        createIndexIfNeeded();
    }

    @Override
    public void setPullRequestInfo(int pullRequestId, String revision, TotalInfo totalInfo)
            throws IOException, IndexException {
        createIndexIfNeeded();

        IndexReader reader = getIndexReader();
        try {
            // Only the first TotalInfo for a pair is kept: when one already exists the call does
            // nothing, so later totals for the same id and revision are dropped. The reader taken
            // above is released in finally even if the lookup or write throws.
            if (null == getTotalInfoByIdAndRevision(pullRequestId, revision)) {
                Document doc = buildDocument(pullRequestId, revision, totalInfo);
                IndexWriter writer = getIndexWriter(false);
                writer.addDocument(doc);
                writer.commit();
            }
        } finally {
            releaseIndexReader(reader);
        }
    }

    @Override
    public TotalInfo getTotalInfoByIdAndRevision(int pullRequestId, String revision)
            throws IndexException, IOException {

        // Both fields are indexed NOT_ANALYZED, so matches need the exact stored text: id 42 with
        // revision "a1b2" finds only a document whose pullrequest is "42" and revision is "a1b2".
        TermQuery requestQuery = new TermQuery(new Term(FIELD_PULL_REQUEST, Integer.toString(pullRequestId)));
        TermQuery revisionQuery = new TermQuery(new Term("revision", revision));

        BooleanQuery query = new BooleanQuery();
        query.add(requestQuery, BooleanClause.Occur.MUST);
        query.add(revisionQuery, BooleanClause.Occur.MUST);

        final Set<TotalInfo> info = new HashSet<TotalInfo>();
        // Documents without a stored totalinfo are passed over; when several match, the set yields
        // one of them, null is returned when none match, and a value that fails to parse also
        // comes back as null.
        collectAnswerForQuery(query, new SimpleSearchResultBuilder() {
            @Override
            public boolean processDocument(Document doc) {
                if (doc.get(FIELD_TOTAL_INFO) != null) {
                    info.add(extractObjectFromString(doc.get(FIELD_TOTAL_INFO), TotalInfo.class));
                    return true;
                }
                return false;
            }
        });

        return info.isEmpty() ? null : info.iterator().next();
    }

    @Override
    public void removePullRequestInfo(int pullRequestId) throws IOException {
        // Nothing to delete when the index directory was never created.
        if (!indexDirectoryExists()) return;

        String pullRequestIdStr = Integer.toString(pullRequestId);
        IndexWriter writer = getIndexWriter(false);
        // Deletes by id alone, so every revision stored for this pull request is removed together.
        writer.deleteDocuments(new Term(FIELD_PULL_REQUEST, pullRequestIdStr));
        writer.commit();
    }

    @Override
    public void remove(Integer repoId) throws IOException {
        super.remove(repoId);
    }

    @Override
    public void removeEntriesByBranch(Integer repoId, String branchName) throws IOException {
        super.removeEntriesByBranch(repoId, branchName);
    }

    /**
     * All three fields are stored and untokenized, so they match exactly and read back as written.
     */
    private Document buildDocument(int pullRequestId, String revision, TotalInfo totalInfo) {
        Document doc = new Document();
        doc.add(new Field("revision", revision, Field.Store.YES, Field.Index.NOT_ANALYZED));
        doc.add(new Field(FIELD_PULL_REQUEST, Integer.toString(pullRequestId), Field.Store.YES, Field.Index.NOT_ANALYZED));
        doc.add(new Field(FIELD_TOTAL_INFO, packObjectToString(totalInfo), Field.Store.YES, Field.Index.NOT_ANALYZED));

        return doc;
    }

    /**
     * Parse failures return null instead of throwing, so callers cannot tell a bad value from a
     * missing one.
     */
    private <T> T extractObjectFromString(String string, Class<T> type) {
        ObjectMapper objectMapper = new ObjectMapper();

        try {
            return objectMapper.readValue(string, type);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Serialization failures likewise return null.
     */
    private <T> String packObjectToString(T object) {
        ObjectMapper objectMapper = new ObjectMapper();

        try {
            return objectMapper.writeValueAsString(object);
        } catch (Exception e) {
            return null;
        }
    }
}
