// Stand-in for Jira's SearchInputTransformer: turns a searcher's form input into a JQL clause.
package com.atlassian.jira.issue.search.searchers.transformer;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.clause.TerminalClause;

import java.util.Map;

public interface SearchInputTransformer {

    /** The clause for the value in the field values holder, or null when there is none. */
    TerminalClause getSearchClause(ApplicationUser user, Map<String, Object> fieldValuesHolder);
}
