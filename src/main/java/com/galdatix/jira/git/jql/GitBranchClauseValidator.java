/*
 * Validates JQL clauses on the Git branch field in two stages. First it runs the shared checks of
 * the parent validator. Then it rejects the clause if its operand resolves to an empty literal.
 * Messages from both stages collect in the one MessageSet that is returned.
 */
package com.galdatix.jira.git.jql;

import com.atlassian.jira.jql.operand.JqlOperandResolver;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operator.Operator;
import com.galdatix.jira.git.globalsettings.GlobalSettingsManager;

import java.util.List;
import java.util.Set;

public class GitBranchClauseValidator extends GitClauseValidator {

	private JqlOperandResolver operandResolver;

	public GitBranchClauseValidator(Set<Operator> supportedOps, 
			JqlOperandResolver operandResolver,
			I18nHelper i18n,
			BuildUtilsInfo buildUtilsInfo,
			GlobalSettingsManager globalSettingsManager) {
		super(supportedOps, operandResolver, i18n, buildUtilsInfo, globalSettingsManager);
		this.operandResolver = operandResolver;
	}

	@Override
	public MessageSet validate(ApplicationUser searcher, TerminalClause terminalClause) {
		// The branch check runs even when the parent has already reported errors, so one clause
		// can yield several messages.
		MessageSet errors = super.validate(searcher, terminalClause);
		doLabelsValidation(searcher, terminalClause, errors);
		return errors;
	}

	private void doLabelsValidation(ApplicationUser searcher, TerminalClause terminalClause, MessageSet errors) {
		List<QueryLiteral> branches = null;
		try {
			// If resolving the operand throws anything, a generic message is added and no further
			// checks run.
			branches = operandResolver.getValues(searcher, terminalClause.getOperand(), terminalClause);
		}
		catch (Exception e) {
			errors.addErrorMessage("Can't validate clause");
			return;
		}
		
		for (QueryLiteral branch : branches) {
			// Returns at the first empty literal, so at most one empty-branch message is added per
			// clause, however many literals are empty.
			if (branch.isEmpty()) {
				errors.addErrorMessage(i18n.getText("git.jql.searcher.error.empty.branch"));
				return;
			}
		}
	}
}
