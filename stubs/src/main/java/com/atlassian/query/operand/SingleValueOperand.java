// Stand-in for Jira's SingleValueOperand: one text or number value.
package com.atlassian.query.operand;

public class SingleValueOperand implements Operand {

    private final String stringValue;
    private final Long longValue;

    public SingleValueOperand(String stringValue) {
        this.stringValue = stringValue;
        this.longValue = null;
    }

    public SingleValueOperand(Long longValue) {
        this.stringValue = null;
        this.longValue = longValue;
    }

    public String getStringValue() {
        return stringValue;
    }

    public Long getLongValue() {
        return longValue;
    }

    @Override
    public String getName() {
        return "SingleValueOperand";
    }

    @Override
    public String getDisplayString() {
        return longValue != null ? longValue.toString() : "\"" + stringValue + "\"";
    }

    @Override
    public String toString() {
        return getDisplayString();
    }
}
