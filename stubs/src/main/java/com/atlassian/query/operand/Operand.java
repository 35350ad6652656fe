// Stand-in for Jira's JQL Operand: the value side of a clause.
package com.atlassian.query.operand;

public interface Operand {

    String getName();

    String getDisplayString();
}
