/*
 * Turns a JQL clause on the Git branch field into a Lucene query over issues. The branch names in
 * the clause are looked up in the revisions index, which gives issue keys and ids. Each key and id
 * becomes an optional term, so matching any one of them selects the issue. When JQL support is
 * disabled, or the clause uses an operator other than IN or EQUALS, the result is a false result.
 * getQuery wraps getQueryUnsafe and turns its IllegalArgumentException into that false result.
 */
package com.galdatix.jira.git.jql;

import com.atlassian.jira.issue.customfields.converters.StringConverter;
import com.atlassian.jira.issue.index.IndexException;
import com.atlassian.jira.issue.search.constants.SystemSearchConstants;
import com.atlassian.jira.jql.operand.JqlOperandResolver;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.ClauseQueryFactory;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.jql.query.QueryFactoryResult;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operator.Operator;
import com.galdatix.jira.git.globalsettings.GlobalSettingsManager;
import com.galdatix.jira.git.revisions.RevisionsIndexManager;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.validation.constraints.NotNull;

import org.apache.log4j.Logger;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.TermQuery;

public class GitBranchClauseQueryFactory implements ClauseQueryFactory {

	private static Logger log = Logger.getLogger(GitBranchClauseQueryFactory.class);

	private final JqlOperandResolver jqlOperandResolver;
	private final StringConverter stringConverter;
	private final RevisionsIndexManager revisionsIndexManager;
	private final GlobalSettingsManager globalSettingsManager;

	public GitBranchClauseQueryFactory(JqlOperandResolver jqlOperandResolver,
			StringConverter stringConverter, RevisionsIndexManager indexManager,
			GlobalSettingsManager globalSettingsManager) {
		this.jqlOperandResolver = jqlOperandResolver;
		this.stringConverter = stringConverter;
		this.revisionsIndexManager = indexManager;
		this.globalSettingsManager = globalSettingsManager;
	}


	@Override
	public QueryFactoryResult getQuery(@NotNull QueryCreationContext queryCreationContext,
			@NotNull TerminalClause terminalClause) {
		// Checked before any index access, so a disabled feature costs no lookup.
		if (!globalSettingsManager.getEnabledJql()) {
			return QueryFactoryResult.createFalseResult();
		}
		try {
			// Unsupported operators throw IllegalArgumentException here; the exception is logged
			// at warn and mapped to a false result, so the whole search doesn't fail.
			return getQueryUnsafe(queryCreationContext, terminalClause);
		} catch (IllegalArgumentException e) {
			log.warn("Could not parse the query: " + e.getMessage());
			return QueryFactoryResult.createFalseResult();
		}
	}


	/**
	 * Public and unguarded: direct callers must handle IllegalArgumentException for any operator
	 * other than IN or EQUALS, and must check the JQL setting themselves.
	 */
	public QueryFactoryResult getQueryUnsafe(QueryCreationContext queryCreationContext, TerminalClause terminalClause) {
		BooleanQuery answer = new BooleanQuery();
		if (terminalClause.getOperator() == Operator.IN || terminalClause.getOperator() == Operator.EQUALS) {
			// The resolver expands the operand into literals, e.g. branch in (main, dev) gives two
			// literals and branch = main gives one.
			List<QueryLiteral> literals = jqlOperandResolver.getValues(queryCreationContext, terminalClause.getOperand(), terminalClause);
			// Repeated names collapse here, so each branch is looked up only once.
			Set<String> branchesNames = convertToSet(literals);
			
            // On IO or index errors the helper returns empty key and id sets, so no term clauses
            // are added below.
            RevisionsIndexManager.IssuesData issuesData = resolveBranchesToIssuesData(branchesNames);
            if (issuesData == null) {
            	log.warn("index is not created");
            	return QueryFactoryResult.createFalseResult();
            }
            
			fillQuery(issuesData.getIssueKeys(), issuesData.getIssueIds(), answer);

			// Every clause is added as SHOULD, so requiring at least one match means an issue
			// qualifies if its key or its id equals any resolved value. For example, keys {ABC-1}
			// and ids {10} add two clauses, and a hit on either one is enough.
			answer.setMinimumNumberShouldMatch(1);
			// The false flag marks the query as one that must not be negated.
			return new QueryFactoryResult(answer, false);
		}

		// Reached for any other operator, such as NOT_IN or NOT_EQUALS; getQuery catches this.
		throw new IllegalArgumentException("Unsupported operator in clause " + terminalClause);
	}


	/**
	 * Takes each literal's string value; an empty literal list gives an empty set.
	 */
	private Set<String> convertToSet(List<QueryLiteral> literals) {
		Set <String> res = new HashSet<String>();
		for (QueryLiteral litera : literals) {
			res.add(litera.getStringValue());
		}
		
		return res;
	}

	/**
	 * IO and index failures are logged and replaced by empty key and id sets. A null from the
	 * index manager is passed back unchanged, and the caller treats it as a missing index.
	 */
	private RevisionsIndexManager.IssuesData resolveBranchesToIssuesData(Set<String> branchesNames) {
		try {
			return revisionsIndexManager.getIssueDataByBranches(branchesNames);
		}
		catch (IOException ex) {
			log.error("Error while getting issues by branches", ex);
		}
		catch (IndexException ex) {
			log.error("Error while getting issues by branches", ex);
		}
		
		return new RevisionsIndexManager.IssuesData(Collections.<String>emptySet(), Collections.<String>emptySet());
	}


	private void fillQuery(@NotNull Set<String> issueKeys, @NotNull Set<String> issueIds, BooleanQuery answer) {
		// Keys are matched in the field named by the issue key clause's primary JQL name, and ids
		// in the issue id field. Each value adds one SHOULD term.
		String luceneIssueKeyField = SystemSearchConstants.forIssueKey().getJqlClauseNames().getPrimaryName();
		String issueIdField = SystemSearchConstants.forIssueId().getFieldId();

		for (String issueKey : issueKeys) {
			answer.add(new TermQuery(new Term(luceneIssueKeyField, encode(issueKey))), BooleanClause.Occur.SHOULD);
		}
		for (String issueId : issueIds) {
			answer.add(new TermQuery(new Term(issueIdField, encode(issueId))), BooleanClause.Occur.SHOULD);
		}
	}

	/*
		The lucene index represents everything in the index as text, so values are converted
		to their string representation before being used in a term.
	*/
	private String encode(String val) {
		return stringConverter.getString(val);
	}

}
