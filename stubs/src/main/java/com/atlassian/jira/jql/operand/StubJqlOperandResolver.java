// Stand-in for Jira's JqlOperandResolver implementation: single, list and EMPTY operands; no JQL functions.
package com.atlassian.jira.jql.operand;

import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.EmptyOperand;
import com.atlassian.query.operand.MultiValueOperand;
import com.atlassian.query.operand.Operand;
import com.atlassian.query.operand.SingleValueOperand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A single value gives one literal, a list gives the literals of its members in order, EMPTY gives
 * one empty literal. Any other operand (a function) is not supported and gives null.
 */
public class StubJqlOperandResolver implements JqlOperandResolver {

    public StubJqlOperandResolver() {
    }

    @Override
    public List<QueryLiteral> getValues(QueryCreationContext queryCreationContext, Operand operand, TerminalClause terminalClause) {
        return resolve(operand);
    }

    @Override
    public List<QueryLiteral> getValues(ApplicationUser searcher, Operand operand, TerminalClause terminalClause) {
        return resolve(operand);
    }

    private List<QueryLiteral> resolve(Operand operand) {
        if (operand == null) {
            return null;
        }
        if (operand instanceof EmptyOperand) {
            return Collections.singletonList(new QueryLiteral(operand));
        }
        if (operand instanceof SingleValueOperand) {
            SingleValueOperand single = (SingleValueOperand) operand;
            return Collections.singletonList(single.getLongValue() != null
                    ? new QueryLiteral(operand, single.getLongValue())
                    : new QueryLiteral(operand, single.getStringValue()));
        }
        if (operand instanceof MultiValueOperand) {
            List<QueryLiteral> literals = new ArrayList<QueryLiteral>();
            for (Operand value : ((MultiValueOperand) operand).getValues()) {
                List<QueryLiteral> resolved = resolve(value);
                if (resolved != null) {
                    literals.addAll(resolved);
                }
            }
            return literals;
        }
        return null;
    }

    @Override
    public boolean isEmptyOperand(Operand operand) {
        return operand instanceof EmptyOperand;
    }

    @Override
    public boolean isListOperand(Operand operand) {
        // Function operands always give false in this stub, whereas Jira asks the function whether
        // it returns a list.
        return operand instanceof MultiValueOperand;
    }
}
