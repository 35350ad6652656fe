// Stand-in for Jira's CustomFieldType: the type of a custom field, known by its module's complete key.
package com.atlassian.jira.issue.customfields;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.impl.FieldValidationException;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.plugin.customfield.CustomFieldTypeModuleDescriptor;

/**
 * T is the type of the field's value, S of one single value.
 */
public interface CustomFieldType<T, S> {

    void init(CustomFieldTypeModuleDescriptor descriptor);

    CustomFieldTypeModuleDescriptor getDescriptor();

    /** The complete key of the type's module ("plugin.key:module-key"); null before init. */
    String getKey();

    String getName();

    String getStringFromSingularObject(S singularObject);

    S getSingularObjectFromString(String string) throws FieldValidationException;

    T getValueFromIssue(CustomField field, Issue issue);
}
