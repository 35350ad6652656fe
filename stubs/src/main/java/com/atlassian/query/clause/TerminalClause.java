// Stand-in for Jira's TerminalClause: one JQL condition "name operator operand".
package com.atlassian.query.clause;

import com.atlassian.query.operand.Operand;
import com.atlassian.query.operator.Operator;

public interface TerminalClause {

    String getName();

    Operator getOperator();

    Operand getOperand();
}
