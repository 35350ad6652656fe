// Stand-in for Jira's SingleValueCustomFieldValueProvider: reads a searcher's single value from the field values holder.
package com.atlassian.jira.issue.customfields;

import com.atlassian.jira.issue.fields.CustomField;

import java.util.Collection;
import java.util.Map;

public class SingleValueCustomFieldValueProvider {

    public SingleValueCustomFieldValueProvider() {
    }

    /** The holder's entry under the field id; of a collection its first element. */
    public Object getValue(CustomField field, Map<String, Object> fieldValuesHolder) {
        Object value = fieldValuesHolder == null ? null : fieldValuesHolder.get(field.getId());
        if (value instanceof Collection) {
            Collection<?> values = (Collection<?>) value;
            return values.isEmpty() ? null : values.iterator().next();
        }
        return value;
    }

    public String getStringValue(CustomField field, Map<String, Object> fieldValuesHolder) {
        Object value = getValue(field, fieldValuesHolder);
        return value == null ? null : value.toString();
    }
}
