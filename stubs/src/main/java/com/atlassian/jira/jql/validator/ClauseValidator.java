// Stand-in for Jira's ClauseValidator: checks a JQL clause for a searcher.
package com.atlassian.jira.jql.validator;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.query.clause.TerminalClause;

public interface ClauseValidator {

    MessageSet validate(ApplicationUser searcher, TerminalClause terminalClause);
}
