// Stand-in for Jira's CustomFieldManager: the custom fields, and the field types and searchers that add-ons declare.
package com.atlassian.jira.issue;

import java.util.List;

import com.atlassian.jira.issue.context.JiraContextNode;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;

public interface CustomFieldManager {

    List<CustomField> getCustomFieldObjects();

    CustomFieldType getCustomFieldType(String key);

    CustomFieldSearcher getCustomFieldSearcher(String key);

    CustomField createCustomField(String name, String description, CustomFieldType type, CustomFieldSearcher searcher,
            List<JiraContextNode> contexts, List<IssueType> issueTypes) throws Exception;

    void removeCustomField(CustomField field) throws Exception;
}
