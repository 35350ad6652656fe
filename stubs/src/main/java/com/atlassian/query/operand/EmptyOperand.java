// Stand-in for Jira's EmptyOperand: the JQL value EMPTY.
package com.atlassian.query.operand;

public class EmptyOperand implements Operand {

    public static final EmptyOperand EMPTY = new EmptyOperand();

    public EmptyOperand() {
    }

    @Override
    public String getName() {
        return "EMPTY";
    }

    @Override
    public String getDisplayString() {
        return "EMPTY";
    }

    @Override
    public String toString() {
        return "EMPTY";
    }
}
