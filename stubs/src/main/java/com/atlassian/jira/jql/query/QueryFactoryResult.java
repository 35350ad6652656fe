// Stand-in for Jira's QueryFactoryResult: the Lucene query of a clause, and whether it is negated.
package com.atlassian.jira.jql.query;

import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;

public class QueryFactoryResult {

    private final Query luceneQuery;
    private final boolean mustNotOccur;

    public QueryFactoryResult(Query luceneQuery) {
        this(luceneQuery, false);
    }

    public QueryFactoryResult(Query luceneQuery, boolean mustNotOccur) {
        this.luceneQuery = luceneQuery;
        this.mustNotOccur = mustNotOccur;
    }

    /** A result that matches no issue: an empty boolean query. */
    public static QueryFactoryResult createFalseResult() {
        return new QueryFactoryResult(new BooleanQuery(), false);
    }

    public Query getLuceneQuery() {
        return luceneQuery;
    }

    public boolean mustNotOccur() {
        return mustNotOccur;
    }

    @Override
    public String toString() {
        return (mustNotOccur ? "NOT " : "") + luceneQuery;
    }
}
