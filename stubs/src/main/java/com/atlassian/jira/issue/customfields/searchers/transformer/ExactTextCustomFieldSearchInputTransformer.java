// Stand-in for Jira's ExactTextCustomFieldSearchInputTransformer: a searcher's text input becomes "field = value".
package com.atlassian.jira.issue.customfields.searchers.transformer;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.ClauseNames;
import com.atlassian.jira.issue.search.searchers.transformer.SearchInputTransformer;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.clause.TerminalClauseImpl;
import com.atlassian.query.operand.SingleValueOperand;
import com.atlassian.query.operator.Operator;

import java.util.Collection;
import java.util.Map;

public class ExactTextCustomFieldSearchInputTransformer implements SearchInputTransformer {

    private final CustomField field;
    private final ClauseNames clauseNames;
    private final String urlParameterName;
    private final CustomFieldInputHelper customFieldInputHelper;

    public ExactTextCustomFieldSearchInputTransformer(CustomField field, ClauseNames clauseNames, String urlParameterName,
                                                      CustomFieldInputHelper customFieldInputHelper) {
        this.field = field;
        this.clauseNames = clauseNames;
        this.urlParameterName = urlParameterName;
        this.customFieldInputHelper = customFieldInputHelper;
    }

    /** Reads the value under the searcher id (the URL parameter name), else under the field id. */
    @Override
    public TerminalClause getSearchClause(ApplicationUser user, Map<String, Object> fieldValuesHolder) {
        if (fieldValuesHolder == null) {
            return null;
        }
        Object value = fieldValuesHolder.get(urlParameterName);
        if (value == null) {
            value = fieldValuesHolder.get(field.getId());
        }
        if (value instanceof Collection) {
            Collection<?> values = (Collection<?>) value;
            value = values.isEmpty() ? null : values.iterator().next();
        }
        if (value == null || value.toString().trim().isEmpty()) {
            return null;
        }
        String clauseName = customFieldInputHelper.getUniqueClauseName(user, clauseNames.getPrimaryName(), field.getName());
        return new TerminalClauseImpl(clauseName, Operator.EQUALS, new SingleValueOperand(value.toString().trim()));
    }
}
