// Stand-in for Jira's QueryLiteral: one resolved value of a JQL operand (text, number, or empty).
package com.atlassian.jira.jql.operand;

import com.atlassian.query.operand.Operand;

public final class QueryLiteral {

    private final Operand sourceOperand;
    private final String stringValue;
    private final Long longValue;

    /** The empty literal. */
    public QueryLiteral() {
        this(null, (String) null);
    }

    public QueryLiteral(Operand sourceOperand) {
        this(sourceOperand, (String) null);
    }

    public QueryLiteral(Operand sourceOperand, String stringValue) {
        this.sourceOperand = sourceOperand;
        this.stringValue = stringValue;
        this.longValue = null;
    }

    public QueryLiteral(Operand sourceOperand, Long longValue) {
        this.sourceOperand = sourceOperand;
        this.stringValue = null;
        this.longValue = longValue;
    }

    public Operand getSourceOperand() {
        return sourceOperand;
    }

    public String getStringValue() {
        return stringValue;
    }

    public Long getLongValue() {
        return longValue;
    }

    /** True when the literal has neither a text nor a number. */
    public boolean isEmpty() {
        return stringValue == null && longValue == null;
    }

    public String asString() {
        return stringValue != null ? stringValue : longValue != null ? longValue.toString() : null;
    }

    @Override
    public String toString() {
        return isEmpty() ? "EMPTY" : asString();
    }
}
