// Stand-in for Jira's CustomFieldManager implementation: fields in memory; types and searchers registered by the host.
package com.atlassian.jira.issue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.atlassian.jira.issue.context.JiraContextNode;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.StubCustomField;
import com.atlassian.jira.issue.issuetype.IssueType;

public class StubCustomFieldManager implements CustomFieldManager {

    private final List<CustomField> fields = new ArrayList<>();
    private final Map<String, CustomFieldType> types = new LinkedHashMap<>();
    private final Map<String, CustomFieldSearcher> searchers = new LinkedHashMap<>();
    private long nextId = 10000;

    public StubCustomFieldManager() {
    }

    /** Host side: a type or searcher module of a descriptor, by its complete key. */
    public synchronized void addCustomFieldType(CustomFieldType type) {
        types.put(type.getKey(), type);
    }

    public synchronized void addCustomFieldSearcher(String key, CustomFieldSearcher searcher) {
        searchers.put(key, searcher);
    }

    @Override
    public synchronized List<CustomField> getCustomFieldObjects() {
        return new ArrayList<>(fields);
    }

    @Override
    public synchronized CustomFieldType getCustomFieldType(String key) {
        return types.get(key);
    }

    @Override
    public synchronized CustomFieldSearcher getCustomFieldSearcher(String key) {
        return searchers.get(key);
    }

    @Override
    public synchronized CustomField createCustomField(String name, String description, CustomFieldType type, CustomFieldSearcher searcher,
            List<JiraContextNode> contexts, List<IssueType> issueTypes) {
        // The contexts and issue types passed in are ignored in this stub, unlike Jira, which sets
        // up the new field's configuration context for them.
        CustomField field = new StubCustomField(nextId++, name, description, type, searcher);
        if (searcher != null) {
            searcher.init(field);
        }
        fields.add(field);
        return field;
    }

    @Override
    public synchronized void removeCustomField(CustomField field) {
        fields.remove(field);
    }
}
