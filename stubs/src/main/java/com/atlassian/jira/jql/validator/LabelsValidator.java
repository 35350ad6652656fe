// Stand-in for Jira's LabelsValidator: checks the operator and the label values of a clause.
package com.atlassian.jira.jql.validator;

import com.atlassian.jira.jql.operand.JqlOperandResolver;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operator.Operator;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Operators =, !=, in, not in, is and is not are allowed (is / is not only with EMPTY). A value
 * must have no white space and at most {@value #MAX_LABEL_LENGTH} characters. An operand that
 * resolves to nothing is an error.
 */
public class LabelsValidator implements ClauseValidator {

    static final int MAX_LABEL_LENGTH = 255;

    private static final Set<Operator> SUPPORTED = EnumSet.of(Operator.EQUALS, Operator.NOT_EQUALS, Operator.IN,
            Operator.NOT_IN, Operator.IS, Operator.IS_NOT);

    private final JqlOperandResolver operandResolver;

    public LabelsValidator(JqlOperandResolver operandResolver) {
        this.operandResolver = operandResolver;
    }

    @Override
    public MessageSet validate(ApplicationUser searcher, TerminalClause terminalClause) {
        MessageSet errors = new MessageSetImpl();
        Operator operator = terminalClause.getOperator();
        if (!SUPPORTED.contains(operator)) {
            errors.addErrorMessage("The operator '" + operator.getDisplayString() + "' is not supported by the '"
                    + terminalClause.getName() + "' field.");
            return errors;
        }
        if ((operator == Operator.IS || operator == Operator.IS_NOT) && !operandResolver.isEmptyOperand(terminalClause.getOperand())) {
            errors.addErrorMessage("The operator '" + operator.getDisplayString() + "' only supports EMPTY for the '"
                    + terminalClause.getName() + "' field.");
            return errors;
        }
        List<QueryLiteral> values = operandResolver.getValues(searcher, terminalClause.getOperand(), terminalClause);
        if (values == null) {
            errors.addErrorMessage("The value of the '" + terminalClause.getName() + "' field could not be resolved.");
            return errors;
        }
        for (QueryLiteral value : values) {
            String label = value.asString();
            if (label == null) {
                continue;
            }
            if (label.length() > MAX_LABEL_LENGTH) {
                errors.addErrorMessage("The value '" + label + "' of the '" + terminalClause.getName()
                        + "' field is longer than " + MAX_LABEL_LENGTH + " characters.");
            } else if (label.matches(".*\\s.*")) {
                errors.addErrorMessage("The value '" + label + "' of the '" + terminalClause.getName()
                        + "' field contains spaces.");
            }
        }
        return errors;
    }
}
