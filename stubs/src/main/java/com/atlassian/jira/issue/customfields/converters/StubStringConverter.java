// Stand-in for Jira's StringConverter implementation: text values are kept as they are.
package com.atlassian.jira.issue.customfields.converters;

public class StubStringConverter implements StringConverter {

    public StubStringConverter() {
    }

    @Override
    public String getString(String value) {
        return value;
    }

    @Override
    public String getObject(String stringValue) {
        return stringValue;
    }
}
