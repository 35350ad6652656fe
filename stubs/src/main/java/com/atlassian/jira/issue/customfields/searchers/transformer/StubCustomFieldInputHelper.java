// Stand-in for Jira's CustomFieldInputHelper implementation: always the primary name (cf[n]), which is unique.
package com.atlassian.jira.issue.customfields.searchers.transformer;

import com.atlassian.jira.user.ApplicationUser;

/**
 * Ignores user and fieldName and always returns primaryName, whereas Jira returns fieldName when
 * that name is unique.
 */
public class StubCustomFieldInputHelper implements CustomFieldInputHelper {

    public StubCustomFieldInputHelper() {
    }

    @Override
    public String getUniqueClauseName(ApplicationUser user, String primaryName, String fieldName) {
        return primaryName;
    }
}
