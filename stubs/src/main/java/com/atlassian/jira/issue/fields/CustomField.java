// Stand-in for Jira's CustomField: a custom field (id "customfield_<n>", name, type, searcher, JQL names) and its value for an issue.
package com.atlassian.jira.issue.fields;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.search.ClauseNames;

public interface CustomField {

    String getId();

    Long getIdAsLong();

    String getName();

    String getNameKey();

    String getDescription();

    CustomFieldType getCustomFieldType();

    CustomFieldSearcher getCustomFieldSearcher();

    ClauseNames getClauseNames();

    Object getValue(Issue issue);
}
