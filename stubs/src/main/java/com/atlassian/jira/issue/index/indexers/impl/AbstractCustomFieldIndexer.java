// Stand-in for Jira's AbstractCustomFieldIndexer: indexes a custom field, searchable when the field is visible for the issue.
package com.atlassian.jira.issue.index.indexers.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.index.indexers.FieldIndexer;
import com.atlassian.jira.web.FieldVisibilityManager;

import org.apache.lucene.document.Document;

public abstract class AbstractCustomFieldIndexer implements FieldIndexer {

    private final FieldVisibilityManager fieldVisibilityManager;
    private final CustomField customField;

    protected AbstractCustomFieldIndexer(FieldVisibilityManager fieldVisibilityManager, CustomField customField) {
        this.fieldVisibilityManager = fieldVisibilityManager;
        this.customField = customField;
    }

    public abstract void addDocumentFieldsSearchable(Document doc, Issue issue);

    public abstract void addDocumentFieldsNotSearchable(Document doc, Issue issue);

    protected CustomField getCustomField() {
        return customField;
    }

    @Override
    public String getId() {
        return customField.getId();
    }

    @Override
    public String getDocumentFieldId() {
        return customField.getId();
    }

    @Override
    public boolean isFieldVisibleAndInScope(Issue issue) {
        // Checks only that the field is not hidden, whereas Jira also requires the field's
        // configuration to apply to the issue's project and issue type.
        return !fieldVisibilityManager.isFieldHidden(customField.getId(), issue);
    }

    @Override
    public void addIndex(Document doc, Issue issue) {
        if (isFieldVisibleAndInScope(issue)) {
            addDocumentFieldsSearchable(doc, issue);
        } else {
            addDocumentFieldsNotSearchable(doc, issue);
        }
    }
}
