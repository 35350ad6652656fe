// Stand-in for Jira's SearchService: parses JQL and runs issue searches.
package com.atlassian.jira.bc.issue.search;

import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;

public interface SearchService {
    ParseResult parseQuery(ApplicationUser user, String jql);

    SearchResults search(ApplicationUser user, Query query, PagerFilter pagerFilter) throws SearchException;

    long searchCount(ApplicationUser user, Query query) throws SearchException;

    /** A parsed query; null when the JQL is invalid. */
    class ParseResult {
        /**
         * This result carries no error messages, while Jira's ParseResult also holds the parse
         * errors and answers isValid.
         */
        private final Query query;

        public ParseResult(Query query) {
            this.query = query;
        }

        public Query getQuery() {
            return query;
        }
    }
}
