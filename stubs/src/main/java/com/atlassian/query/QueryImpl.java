// Stand-in for Jira's QueryImpl: a Query holding its JQL text and (optionally) one clause.
package com.atlassian.query;

import com.atlassian.query.clause.TerminalClause;

public class QueryImpl implements Query {

    private final TerminalClause whereClause;
    private final String queryString;

    public QueryImpl(TerminalClause whereClause, String queryString) {
        this.whereClause = whereClause;
        this.queryString = queryString;
    }

    @Override
    public String getQueryString() {
        return queryString;
    }

    @Override
    public TerminalClause getWhereClause() {
        return whereClause;
    }

    @Override
    public String toString() {
        return queryString != null ? queryString : String.valueOf(whereClause);
    }
}
