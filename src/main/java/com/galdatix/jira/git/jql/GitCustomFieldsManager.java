/*
 * Keeps two plugin custom fields in Jira. recreateGitPluginFieldsIfNeeded calls
 * createFieldIfMissing once per field. createFieldIfMissing first scans the existing fields for
 * one of the same complete type key, then resolves the type and an optional searcher, then creates
 * the field in the global context for all issue types. removeGitPluginFields walks every custom
 * field and removes those whose type key starts with this plugin's key. Both sides build keys as
 * pluginKey:moduleKey, and every failure is logged rather than thrown.
 */
package com.galdatix.jira.git.jql;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.context.GlobalIssueContext;
import com.atlassian.jira.issue.context.JiraContextNode;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.galdatix.jira.git.BuildProperties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Keeps the add-on's custom fields in Jira: the Git branch field (searchable through JQL) and the
 * commits-referenced flag. They are created, in the global context, when missing at start, and
 * removed when the add-on is uninstalled, so Jira is not left with fields of a type it can no
 * longer load.
 */
public class GitCustomFieldsManager {

	private static Logger log = Logger.getLogger(GitCustomFieldsManager.class);

	/**
	 * Module keys of the custom field types and the searcher in the plugin descriptor.
	 */
	public static final String GIT_BRANCH_CF_TYPE = "gitbranch-cf";
	/**
	 * Only the branch field gets a searcher; the commits-referenced field is created without one.
	 */
	public static final String GIT_BRANCH_SEARCHER = "gitbranch-searcher";
	public static final String GIT_COMMITS_REFERENCED_CF_TYPE = "gitcommitsreferenced-cf";

	public static final String GIT_BRANCH_FIELD_NAME = "Git Branch";
	public static final String GIT_COMMITS_REFERENCED_FIELD_NAME = "Git Commits Referenced";

	private final CustomFieldManager customFieldManager;
	private final BuildProperties buildProperties;

	public GitCustomFieldsManager(CustomFieldManager customFieldManager, BuildProperties buildProperties) {
		this.customFieldManager = customFieldManager;
		this.buildProperties = buildProperties;
	}

	/**
	 * Can run on every start: a field type that already has any field is skipped, so repeated
	 * calls create nothing new.
	 */
	public void recreateGitPluginFieldsIfNeeded() {
		createFieldIfMissing(GIT_BRANCH_CF_TYPE, GIT_BRANCH_SEARCHER, GIT_BRANCH_FIELD_NAME,
				"Branches of the Git commits that reference the issue");
		createFieldIfMissing(GIT_COMMITS_REFERENCED_CF_TYPE, null, GIT_COMMITS_REFERENCED_FIELD_NAME,
				"Whether Git commits reference the issue");
	}

	/**
	 * Removes every custom field whose type belongs to this add-on.
	 */
	public void removeGitPluginFields() {
		// The colon is part of the prefix. For a plugin key "p.q", a type key "p.q:gitbranch-cf"
		// matches, but "p.qr:x" does not.
		String prefix = buildProperties.getPluginKey() + ":";
		// Walks a copy, so the loop does not depend on whether removing a field changes the list
		// the manager returned.
		for (CustomField field : new ArrayList<CustomField>(customFieldManager.getCustomFieldObjects())) {
			CustomFieldType type = field.getCustomFieldType();
			if (type != null && type.getKey() != null && type.getKey().startsWith(prefix)) {
				try {
					customFieldManager.removeCustomField(field);
					log.info("Removed custom field " + field.getName());
				} catch (Exception e) {
					log.error("Can't remove custom field " + field.getName(), e);
				}
			}
		}
	}

	private void createFieldIfMissing(String typeModuleKey, String searcherModuleKey, String name, String description) {
		String typeKey = getCompleteKey(typeModuleKey);
		// Any existing field of this type counts, whatever its name, so a renamed field still
		// stops a second one from being created.
		for (CustomField field : customFieldManager.getCustomFieldObjects()) {
			CustomFieldType type = field.getCustomFieldType();
			if (type != null && typeKey.equals(type.getKey())) {
				return;
			}
		}

		// When the type is not found, the method logs a warning and returns without creating
		// anything and without throwing.
		CustomFieldType type = customFieldManager.getCustomFieldType(typeKey);
		if (type == null) {
			log.warn("Custom field type " + typeKey + " is not available, field '" + name + "' is not created");
			return;
		}
		// With no searcher module key, no lookup is made and the field is created with a null
		// searcher.
		CustomFieldSearcher searcher = searcherModuleKey == null ? null : customFieldManager.getCustomFieldSearcher(getCompleteKey(searcherModuleKey));

		// A single global context makes the field apply to every project.
		List<JiraContextNode> contexts = Collections.<JiraContextNode>singletonList(GlobalIssueContext.getInstance());
		// A null issue type stands for all issue types.
		List<IssueType> issueTypes = Collections.<IssueType>singletonList(null);
		// Creation errors are logged and swallowed, so the caller's start-up goes on.
		try {
			customFieldManager.createCustomField(name, description, type, searcher, contexts, issueTypes);
			log.info("Created custom field " + name);
		} catch (Exception e) {
			log.error("Can't create custom field " + name, e);
		}
	}

	/**
	 * For example, "gitbranch-searcher" becomes the plugin key followed by ":gitbranch-searcher".
	 */
	private String getCompleteKey(String moduleKey) {
		return buildProperties.getPluginKey() + ":" + moduleKey;
	}
}
