/*
 * Validates JQL clauses for the Git fields in three checks and returns at the first failure. JQL
 * support must be enabled in global settings, the operator must be in the supported set given at
 * construction, and the clause must pass Jira's labels validator. A failed settings or operator
 * check returns a new message set holding one error. Subclasses reuse the translation helper, the
 * supported operators and the build info through the protected fields.
 */
package com.galdatix.jira.git.jql;

import com.atlassian.jira.jql.operand.JqlOperandResolver;
import com.atlassian.jira.jql.validator.ClauseValidator;
import com.atlassian.jira.jql.validator.LabelsValidator;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operator.Operator;
import com.galdatix.jira.git.globalsettings.GlobalSettingsManager;

import java.util.Set;

public class GitClauseValidator implements ClauseValidator {

	/**
	 * Built once from the operand resolver and reused for every clause.
	 */
	private LabelsValidator labelsValidator;
	protected final BuildUtilsInfo buildUtilsInfo;
	protected final Set<Operator> supportedOps;
	protected final I18nHelper i18n;
	private final GlobalSettingsManager globalSettingsManager;

	public GitClauseValidator(Set<Operator> supportedOps, JqlOperandResolver operandResolver,
			I18nHelper i18n,
			BuildUtilsInfo buildUtilsInfo,
			GlobalSettingsManager globalSettingsManager) {
		this.labelsValidator = new LabelsValidator(operandResolver);
		this.buildUtilsInfo = buildUtilsInfo;
		this.supportedOps = supportedOps;
		this.i18n = i18n;
		this.globalSettingsManager = globalSettingsManager;
	}

	@Override
	public MessageSet validate(ApplicationUser searcher, TerminalClause terminalClause) {

		// Checked first, so a disabled feature reports only this message, even for an unsupported
		// operator.
		if (!globalSettingsManager.getEnabledJql()) {
			MessageSet errors = new MessageSetImpl();
			errors.addErrorMessage(i18n.getText("git.jql.searcher.error.jql.disabled"));
			return errors;
		}
		Operator operator = terminalClause.getOperator();
		if (!supportedOps.contains(operator))
		{
			MessageSet errors = new MessageSetImpl();
			// The message takes the operator's display form and the clause name as arguments, e.g.
			// "!=" and the field's clause name.
			errors.addErrorMessage(i18n.getText("git.jql.searcher.error.unsupportedoperator", 
					terminalClause.getOperator().getDisplayString(), 
					terminalClause.getName()));
			return errors;
        }

		try {
			// Value checks are left to the labels validator; any exception it throws becomes a
			// generic error rather than propagating.
			return labelsValidator.validate(searcher, terminalClause);
		}
		catch (Exception e) {
			MessageSet errors = new MessageSetImpl();
			errors.addErrorMessage("Can't validate clause");
			return errors;
		}

	}

}
