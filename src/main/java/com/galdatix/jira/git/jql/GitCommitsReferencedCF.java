/*
 * Calculated yes/no custom field that tells whether any revision in the plugin index references an
 * issue. The value is true when at least one log entry exists. It is null otherwise, including
 * when JQL support is disabled or the lookup fails, so the value is never false. Parsing maps
 * "true" to true, maps empty text or "false" to null, and rejects anything else.
 */
package com.galdatix.jira.git.jql;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.impl.CalculatedCFType;
import com.atlassian.jira.issue.customfields.impl.FieldValidationException;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.util.I18nHelper;
import com.galdatix.jira.git.compatibility.CompatibilityRateLimitingLogger;
import com.galdatix.jira.git.exception.internal.CorruptedIndexException;
import com.galdatix.jira.git.globalsettings.GlobalSettingsManager;
import com.galdatix.jira.git.revisions.GitPluginIndexManager;
import com.galdatix.jira.git.revisions.RevisionInfo;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class GitCommitsReferencedCF extends CalculatedCFType<Boolean, Boolean> {

	private CompatibilityRateLimitingLogger logger = new CompatibilityRateLimitingLogger(GitCommitsReferencedCF.class);

	private final GitPluginIndexManager indexManager;
	private final I18nHelper i18n;
	private final GlobalSettingsManager globalSettingsManager;

	public GitCommitsReferencedCF(GitPluginIndexManager indexManager,
			I18nHelper i18n, 
			GlobalSettingsManager globalSettingsManager) {
		this.indexManager = indexManager;
		this.i18n = i18n;
		this.globalSettingsManager = globalSettingsManager;
	}

	@Override
    public String getStringFromSingularObject(Boolean s) {
		// Null becomes an empty string, which getSingularObjectFromString maps back to null.
		return s == null ? "" : s.toString();
	}

	@Override
    public Boolean getSingularObjectFromString(String string)
    		throws FieldValidationException {
		// The comparison ignores case, so "TRUE" and "True" also give true.
		if ("true".equalsIgnoreCase(string)) {
			return true;
		}
		else if (StringUtils.isEmpty(string) || "false".equalsIgnoreCase(string)) {
			// Null stands for false here; StringUtils.isEmpty covers both a null and an empty
			// string.
			return null;
		}

		// Any other text, e.g. "yes", raises a validation error whose message includes the input.
		throw new FieldValidationException(i18n.getText("git.jql.searcher.error.notboolean", string));
	}

	@Override
    public Boolean getValueFromIssue(CustomField cf, Issue issue) {
		try {
			if (!globalSettingsManager.getEnabledJql()) {
				return null;
			}

			// Unlike the branch field, this looks up entries by the issue itself rather than by
			// all of its keys.
			List <RevisionInfo> logEntries = indexManager.getLogEntriesByIssues(issue);
			return (logEntries == null || logEntries.isEmpty()) ? null : true;
		} catch (CorruptedIndexException ex) {
			logger.error("Error retrieving actions for : " + issue.getKey(), ex);
		} catch (Throwable ex) {
			// Every failure is logged and falls through to the null return, so the field simply
			// shows no value.
			logger.error("Error retrieving actions for : " + issue.getKey(), ex);
		}
		return null;
	}
}
