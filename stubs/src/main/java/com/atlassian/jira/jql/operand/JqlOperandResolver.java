// Stand-in for Jira's JqlOperandResolver: turns a clause's operand into its literal values.
package com.atlassian.jira.jql.operand;

import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.Operand;

import java.util.List;

public interface JqlOperandResolver {

    List<QueryLiteral> getValues(QueryCreationContext queryCreationContext, Operand operand, TerminalClause terminalClause);

    List<QueryLiteral> getValues(ApplicationUser searcher, Operand operand, TerminalClause terminalClause);

    boolean isEmptyOperand(Operand operand);

    boolean isListOperand(Operand operand);
}
