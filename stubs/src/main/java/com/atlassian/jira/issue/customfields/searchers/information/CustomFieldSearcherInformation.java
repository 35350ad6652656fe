// Stand-in for Jira's CustomFieldSearcherInformation: a custom field searcher's id, name key, indexers and field.
package com.atlassian.jira.issue.customfields.searchers.information;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.index.indexers.FieldIndexer;
import com.atlassian.jira.issue.search.searchers.information.SearcherInformation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class CustomFieldSearcherInformation implements SearcherInformation<CustomField> {

    private final String id;
    private final String nameKey;
    private final List<FieldIndexer> indexers;
    private final AtomicReference<CustomField> fieldReference;

    public CustomFieldSearcherInformation(String id, String nameKey, List<? extends FieldIndexer> indexers,
                                          AtomicReference<CustomField> fieldReference) {
        this.id = id;
        this.nameKey = nameKey;
        this.indexers = Collections.unmodifiableList(new ArrayList<FieldIndexer>(indexers));
        this.fieldReference = fieldReference;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getNameKey() {
        return nameKey;
    }

    @Override
    public CustomField getField() {
        return fieldReference.get();
    }

    @Override
    public List<FieldIndexer> getRelatedIndexers() {
        return indexers;
    }
}
