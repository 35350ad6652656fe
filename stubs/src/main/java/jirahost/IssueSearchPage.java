// Stand-in for Jira's issue search: one JQL clause on a custom field, validated and run through the field's searcher.
package jirahost;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.lucene.analysis.KeywordAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.util.Version;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.StubIssue;
import com.atlassian.jira.issue.StubIssueManager;
import com.atlassian.jira.issue.customfields.searchers.CustomFieldSearcherClauseHandler;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.jql.query.QueryCreationContextImpl;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.query.clause.TerminalClauseImpl;
import com.atlassian.query.operand.MultiValueOperand;
import com.atlassian.query.operand.Operand;
import com.atlassian.query.operand.SingleValueOperand;
import com.atlassian.query.operator.Operator;

/**
 * {@code /issues/?jql=<field> <operator> <value>}, the field by a JQL name of a custom field (e.g. {@code cf[10000]}
 * or {@code "Git Branch"}), the value single or {@code (a, b)}. Answers the validator's errors (400), or the keys of
 * the matching issues, one per line: the clause's Lucene query runs over the issues indexed by key and id.
 */
public class IssueSearchPage extends HttpServlet {

    private static final Pattern CLAUSE = Pattern.compile("\\s*(\"[^\"]+\"|\\S+)\\s+(not in|in|!=|=|!~|~)\\s+(.+?)\\s*");

    private final Components components;

    public IssueSearchPage(Components components) {
        this.components = components;
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Matcher jql = CLAUSE.matcher(request.getParameter("jql") == null ? "" : request.getParameter("jql"));
        CustomField field = jql.matches() ? field(jql.group(1).replace("\"", "")) : null;
        if (field == null || field.getCustomFieldSearcher() == null) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Not a clause on a searchable field: " + request.getParameter("jql"));
            return;
        }
        Operator operator = null;
        for (Operator candidate : Operator.values()) {
            if (candidate.getDisplayString().equals(jql.group(2))) {
                operator = candidate;
            }
        }
        // Everything after the operator becomes the value, so a trailing AND or ORDER BY part, or
        // a function such as currentUser(), is read as literal text where JQL would parse it.
        String value = jql.group(3);
        Operand operand = value.startsWith("(") ? new MultiValueOperand(value.replaceAll("[()\"]", "").split("\\s*,\\s*"))
                : new SingleValueOperand(value.replace("\"", ""));
        TerminalClauseImpl clause = new TerminalClauseImpl(jql.group(1), operator, operand);
        ApplicationUser user = components.get(JiraAuthenticationContext.class).getLoggedInUser();
        CustomFieldSearcherClauseHandler handler = field.getCustomFieldSearcher().getCustomFieldSearcherClauseHandler();
        MessageSet errors = handler.getClauseValidator().validate(user, clause);
        response.setContentType("text/plain;charset=UTF-8");
        if (errors.hasAnyErrors()) {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            response.getWriter().write(String.join("\n", errors.getErrorMessages()) + "\n");
            return;
        }
        StringBuilder keys = new StringBuilder();
        for (String key : search(handler.getClauseQueryFactory().getQuery(new QueryCreationContextImpl(user), clause).getLuceneQuery())) {
            keys.append(key).append('\n');
        }
        response.getWriter().write(keys.toString());
    }

    private CustomField field(String name) {
        for (CustomField field : components.get(CustomFieldManager.class).getCustomFieldObjects()) {
            if (field.getClauseNames().getJqlFieldNames().contains(name)) {
                return field;
            }
        }
        return null;
    }

    private List<String> search(org.apache.lucene.search.Query query) throws IOException {
        RAMDirectory directory = new RAMDirectory();
        List<StubIssue> issues = ((StubIssueManager) components.get(IssueManager.class)).getAllIssues();
        try (IndexWriter writer = new IndexWriter(directory, new IndexWriterConfig(Version.LUCENE_36, new KeywordAnalyzer()))) {
            for (StubIssue issue : issues) {
                Document document = new Document();
                // Each document holds only the key and id, not the values a custom field's indexer
                // adds in Jira's index, so a query on the field's own index field matches no issue
                // here.
                document.add(new Field("issuekey", issue.getKey(), Field.Store.YES, Field.Index.NOT_ANALYZED));
                document.add(new Field("issue_id", String.valueOf(issue.getId()), Field.Store.YES, Field.Index.NOT_ANALYZED));
                writer.addDocument(document);
            }
        }
        List<String> keys = new ArrayList<>();
        try (IndexReader reader = IndexReader.open(directory); IndexSearcher searcher = new IndexSearcher(reader)) {
            // Every matching issue is listed whatever the user may browse, whereas Jira's search
            // keeps only issues the user has permission to see.
            for (ScoreDoc hit : searcher.search(query, Math.max(1, issues.size())).scoreDocs) {
                keys.add(searcher.doc(hit.doc).get("issuekey"));
            }
        }
        return keys;
    }
}
