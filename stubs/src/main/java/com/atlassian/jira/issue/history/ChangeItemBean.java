// Stand-in for Jira's ChangeItemBean: one field change in an issue's history.
package com.atlassian.jira.issue.history;

public class ChangeItemBean {
    private final String field;
    private final String fromString;
    /**
     * Has no getter in this stub, unlike Jira's ChangeItemBean, which offers getToString.
     */
    private final String toString;

    public ChangeItemBean(String field, String fromString, String toString) {
        this.field = field;
        this.fromString = fromString;
        this.toString = toString;
    }

    public String getField() {
        return field;
    }

    public String getFromString() {
        return fromString;
    }
}
