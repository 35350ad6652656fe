/*
 * Calculated custom field whose value for an issue is the set of distinct Git branch names. The
 * names are taken from the revisions recorded in the revisions index for every key the issue has
 * had. It returns null both when JQL support is switched off in global settings and when no branch
 * is found, so callers can't tell the two apart. String conversion in both directions is an
 * identity mapping, because each branch name is already its own singular value.
 */
package com.galdatix.jira.git.jql;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.customfields.impl.CalculatedCFType;
import com.atlassian.jira.issue.customfields.impl.FieldValidationException;
import com.atlassian.jira.issue.fields.CustomField;
import com.galdatix.jira.git.compatibility.CompatibilityRateLimitingLogger;
import com.galdatix.jira.git.compatibility.IssueManagerWrapper;
import com.galdatix.jira.git.exception.internal.CorruptedIndexException;
import com.galdatix.jira.git.globalsettings.GlobalSettingsManager;
import com.galdatix.jira.git.revisions.RevisionInfo;
import com.galdatix.jira.git.revisions.RevisionsIndexManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GitBranchCF extends CalculatedCFType<Set<String>, String> {

	private CompatibilityRateLimitingLogger logger = new CompatibilityRateLimitingLogger(GitBranchCF.class);
	
	private final RevisionsIndexManager indexManager;
	private final IssueManager issueManager;
	private final GlobalSettingsManager globalSettingsManager;

	public GitBranchCF(GitCustomFieldsManager gitCustomFieldsManager, RevisionsIndexManager indexManager,
			IssueManager issueManager, GlobalSettingsManager globalSettingsManager) {
		this.indexManager = indexManager;
		this.issueManager = issueManager;
		this.globalSettingsManager = globalSettingsManager;
	}

	@Override
    public String getStringFromSingularObject(String s) {
    	return s;
    }

	@Override
    public String getSingularObjectFromString(String string)
    		throws FieldValidationException {
		return string;
    }

	@Override
    public Set<String> getValueFromIssue(CustomField cf, Issue issue) {
		try {
			// The setting is read on every call, so switching it takes effect on the next value
			// lookup.
			if (!globalSettingsManager.getEnabledJql()) {
				return null;
			}

			// get all the log entries by issue
			List <RevisionInfo> logEntries = indexManager.getLogEntriesByIssues(IssueManagerWrapper.getAllIssueKeys(issueManager, issue));
			// we should return only unique branch names here
			Set <String> branches = new HashSet<String>();
			// A null list from the index is handled the same way as an empty one.
			if (logEntries != null) {
				for (RevisionInfo info : logEntries) {
					// Revisions often share branches, e.g. revisions on {main, dev} and {main}
					// yield {main, dev}.
					branches.addAll(info.getBranches());
				}
			}
			
			// An empty set is turned into null, so issues with no branches have no field value.
			return branches.isEmpty() ? null : branches;
		} catch (CorruptedIndexException ex) {
			// Both handlers only log, then fall through to the null return below.
			logger.error("Error retrieving actions for : " + issue.getKey(), ex);
		} catch (Throwable ex) {
			// Any other exception or error is logged in the same way, so one bad issue doesn't
			// break the caller that asked for the value.
			logger.error("Error retrieving actions for : " + issue.getKey(), ex);
		}
		return null;
	}
	
}
