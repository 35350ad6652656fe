// Stand-in for Jira's CustomField implementation: a custom field the host defines, its value given by its type.
package com.atlassian.jira.issue.fields;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.search.ClauseNames;

/**
 * Id "customfield_&lt;id&gt;"; JQL names "cf[&lt;id&gt;]" (primary) and the field's name. The
 * searcher may be null (a field that can't be searched).
 */
public class StubCustomField implements CustomField {

    private final long id;
    private final String name;
    private final String description;
    private final CustomFieldType type;
    private final CustomFieldSearcher searcher;

    public StubCustomField(long id, String name, String description, CustomFieldType type, CustomFieldSearcher searcher) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.type = type;
        this.searcher = searcher;
    }

    @Override
    public String getId() {
        return "customfield_" + id;
    }

    @Override
    public Long getIdAsLong() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getNameKey() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public CustomFieldType getCustomFieldType() {
        return type;
    }

    @Override
    public CustomFieldSearcher getCustomFieldSearcher() {
        return searcher;
    }

    @Override
    public ClauseNames getClauseNames() {
        return new ClauseNames("cf[" + id + "]", name);
    }

    @Override
    public Object getValue(Issue issue) {
        return type == null ? null : type.getValueFromIssue(this, issue);
    }

    @Override
    public String toString() {
        return getId() + " (" + name + ")";
    }
}
