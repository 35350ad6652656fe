/*
 * Lucene indexer for a calculated custom field that adds nothing to issue documents. Both the
 * searchable and non-searchable entry points pass the not-analyzed index mode to one private
 * method, and that method writes no fields.
 */
package com.galdatix.jira.git.jql;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.index.indexers.impl.AbstractCustomFieldIndexer;
import com.atlassian.jira.web.FieldVisibilityManager;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

public class CalculatedFieldIndexer extends AbstractCustomFieldIndexer {

	
	public CalculatedFieldIndexer(FieldVisibilityManager fieldVisibilityManager, CustomField customField) {
		super(fieldVisibilityManager, customField);
	}

	public void addDocumentFieldsSearchable(Document doc, Issue issue) {
		addDocumentFields(doc, issue, Field.Index.NOT_ANALYZED);
	}

	public void addDocumentFieldsNotSearchable(Document doc, Issue issue) {
		// The not-analyzed mode is passed here just as on the searchable path, so both visibility
		// cases end up in the same method.
		addDocumentFields(doc, issue, Field.Index.NOT_ANALYZED);
	}
	
	// Calculated values are not stored in the index.
	@SuppressWarnings("unused")
	private void addDocumentFields(Document doc, Issue issue, Field.Index fieldIndex) {
	}

	

}
