// Stand-in for Jira's CalculatedCFType: a custom field type whose value is computed from the issue, never stored.
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.plugin.customfield.CustomFieldTypeModuleDescriptor;

/**
 * T is the type of the field's value, S of one single value (text conversions work on S). The
 * host calls {@link #init} with the type's module before use.
 */
public abstract class CalculatedCFType<T, S> implements CustomFieldType<T, S> {

    private CustomFieldTypeModuleDescriptor descriptor;

    @Override
    public void init(CustomFieldTypeModuleDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    @Override
    public CustomFieldTypeModuleDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public String getKey() {
        return descriptor == null ? null : descriptor.getCompleteKey();
    }

    @Override
    public String getName() {
        return descriptor == null ? null : descriptor.getName();
    }

    @Override
    public abstract String getStringFromSingularObject(S singularObject);

    @Override
    public abstract S getSingularObjectFromString(String string) throws FieldValidationException;

    @Override
    public abstract T getValueFromIssue(CustomField field, Issue issue);
}
