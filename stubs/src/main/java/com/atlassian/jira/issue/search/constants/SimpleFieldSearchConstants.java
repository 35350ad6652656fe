// Stand-in for Jira's SimpleFieldSearchConstants: a system field's JQL names, field id and index field.
package com.atlassian.jira.issue.search.constants;

import com.atlassian.jira.issue.search.ClauseNames;

public class SimpleFieldSearchConstants {

    private final String fieldId;
    private final ClauseNames jqlClauseNames;
    private final String indexField;

    public SimpleFieldSearchConstants(String fieldId, ClauseNames jqlClauseNames, String indexField) {
        this.fieldId = fieldId;
        this.jqlClauseNames = jqlClauseNames;
        this.indexField = indexField;
    }

    public String getFieldId() {
        return fieldId;
    }

    public ClauseNames getJqlClauseNames() {
        return jqlClauseNames;
    }

    public String getIndexField() {
        return indexField;
    }
}
