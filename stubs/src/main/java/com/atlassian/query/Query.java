// Stand-in for Jira's (atlassian-query) Query: a parsed JQL search.
package com.atlassian.query;

import com.atlassian.query.clause.TerminalClause;

/**
 * Unlike Jira's Query, whose getWhereClause returns any Clause including AND and OR trees, this
 * one holds a single TerminalClause.
 */
public interface Query {

    /** The JQL text the query came from. */
    String getQueryString();

    /** The condition, or null for "all issues" or when the host keeps only the text. */
    TerminalClause getWhereClause();
}
