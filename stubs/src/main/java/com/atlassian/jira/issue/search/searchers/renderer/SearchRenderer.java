// Stand-in for Jira's SearchRenderer: shows a searcher's value in the issue navigator.
package com.atlassian.jira.issue.search.searchers.renderer;

import com.atlassian.jira.user.ApplicationUser;

import java.util.Map;

public interface SearchRenderer {

    /** The searched value of the field values holder, HTML-escaped, or "" when there is none. */
    String getViewHtml(ApplicationUser user, Map<String, Object> fieldValuesHolder);
}
