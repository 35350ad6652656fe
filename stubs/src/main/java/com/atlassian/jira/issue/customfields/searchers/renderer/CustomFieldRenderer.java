// Stand-in for Jira's CustomFieldRenderer: shows a custom field searcher's value (plain escaped text here).
package com.atlassian.jira.issue.customfields.searchers.renderer;

import com.atlassian.jira.issue.customfields.SingleValueCustomFieldValueProvider;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.ClauseNames;
import com.atlassian.jira.issue.search.searchers.renderer.SearchRenderer;
import com.atlassian.jira.plugin.customfield.CustomFieldSearcherModuleDescriptor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.FieldVisibilityManager;

import org.apache.commons.lang.StringEscapeUtils;

import java.util.Map;

public class CustomFieldRenderer implements SearchRenderer {

    private final ClauseNames clauseNames;
    private final CustomFieldSearcherModuleDescriptor descriptor;
    private final CustomField field;
    private final SingleValueCustomFieldValueProvider valueProvider;
    private final FieldVisibilityManager fieldVisibilityManager;

    public CustomFieldRenderer(ClauseNames clauseNames, CustomFieldSearcherModuleDescriptor descriptor, CustomField field,
                               SingleValueCustomFieldValueProvider valueProvider, FieldVisibilityManager fieldVisibilityManager) {
        this.clauseNames = clauseNames;
        this.descriptor = descriptor;
        this.field = field;
        this.valueProvider = valueProvider;
        this.fieldVisibilityManager = fieldVisibilityManager;
    }

    @Override
    public String getViewHtml(ApplicationUser user, Map<String, Object> fieldValuesHolder) {
        // Unlike Jira, which renders the searcher descriptor's view template, this stub returns
        // the holder's single value as escaped plain text, or an empty string when there is none.
        String value = valueProvider.getStringValue(field, fieldValuesHolder);
        return value == null ? "" : StringEscapeUtils.escapeHtml(value);
    }
}
