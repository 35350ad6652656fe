// Stand-in for Jira's AbstractJiraContextProvider: a context provider given the user and the JiraHelper of the context.
package com.atlassian.jira.plugin.webfragment.contextproviders;

import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.ContextProvider;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads the user from the context entry "user" and the helper from "helper"; the result is the
 * context with the subclass's entries added.
 */
public abstract class AbstractJiraContextProvider implements ContextProvider {

    @Override
    public void init(Map<String, String> params) throws PluginParseException {
    }

    public abstract Map getContextMap(ApplicationUser user, JiraHelper jiraHelper);

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> getContextMap(Map<String, Object> context) {
        Object user = context.get("user");
        Object helper = context.get("helper");
        // A missing or non-JiraHelper "helper" becomes a new JiraHelper over this context, and a
        // non-user "user" becomes null, where Jira casts these entries directly.
        JiraHelper jiraHelper = helper instanceof JiraHelper ? (JiraHelper) helper : new JiraHelper(null, null, context);
        Map<String, Object> result = new HashMap<String, Object>(context);
        Map added = getContextMap(user instanceof ApplicationUser ? (ApplicationUser) user : null, jiraHelper);
        if (added != null) {
            result.putAll(added);
        }
        return result;
    }
}
