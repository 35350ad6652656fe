// Stand-in for Jira's StringConverter: converts custom field text values to and from their index form.
package com.atlassian.jira.issue.customfields.converters;

public interface StringConverter {

    String getString(String value);

    String getObject(String stringValue);
}
