// Stand-in for Jira's CustomFieldSearcherClauseHandler: the validator, query factory and operators of a searcher's JQL clause.
package com.atlassian.jira.issue.customfields.searchers;

import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.jql.query.ClauseQueryFactory;
import com.atlassian.jira.jql.validator.ClauseValidator;
import com.atlassian.query.operator.Operator;

import java.util.Set;

public interface CustomFieldSearcherClauseHandler {

    ClauseValidator getClauseValidator();

    ClauseQueryFactory getClauseQueryFactory();

    Set<Operator> getSupportedOperators();

    JiraDataTypes.JiraDataType getDataType();
}
