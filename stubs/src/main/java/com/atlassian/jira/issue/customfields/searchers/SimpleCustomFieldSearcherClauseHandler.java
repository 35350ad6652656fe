// Stand-in for Jira's SimpleCustomFieldSearcherClauseHandler: holds a searcher's clause validator, query factory, operators and data type.
package com.atlassian.jira.issue.customfields.searchers;

import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.jql.query.ClauseQueryFactory;
import com.atlassian.jira.jql.validator.ClauseValidator;
import com.atlassian.query.operator.Operator;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public class SimpleCustomFieldSearcherClauseHandler implements CustomFieldSearcherClauseHandler {

    private final ClauseValidator validator;
    private final ClauseQueryFactory queryFactory;
    private final Set<Operator> supportedOperators;
    private final JiraDataTypes.JiraDataType dataType;

    public SimpleCustomFieldSearcherClauseHandler(ClauseValidator validator, ClauseQueryFactory queryFactory,
                                                  Set<Operator> supportedOperators, JiraDataTypes.JiraDataType dataType) {
        this.validator = validator;
        this.queryFactory = queryFactory;
        this.supportedOperators = supportedOperators.isEmpty()
                ? Collections.<Operator>emptySet()
                : Collections.unmodifiableSet(EnumSet.copyOf(supportedOperators));
        this.dataType = dataType;
    }

    @Override
    public ClauseValidator getClauseValidator() {
        return validator;
    }

    @Override
    public ClauseQueryFactory getClauseQueryFactory() {
        return queryFactory;
    }

    @Override
    public Set<Operator> getSupportedOperators() {
        return supportedOperators;
    }

    @Override
    public JiraDataTypes.JiraDataType getDataType() {
        return dataType;
    }
}
