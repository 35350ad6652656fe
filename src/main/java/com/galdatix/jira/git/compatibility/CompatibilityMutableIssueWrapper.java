/*
 * Reads a mutable issue's reporter by reflection and wraps it in a JiraUserWrapper, whatever user
 * type getReporter returns.
 */
package com.galdatix.jira.git.compatibility;

import com.atlassian.jira.issue.MutableIssue;
import com.galdatix.jira.git.users.JiraUserWrapper;

import java.lang.reflect.Method;
import java.security.Principal;

public class CompatibilityMutableIssueWrapper {

    private final MutableIssue issue;


    public CompatibilityMutableIssueWrapper(MutableIssue issue) {
        this.issue = issue;
    }


    public JiraUserWrapper getReporter() {

        try {
            Method getReporter = issue.getClass().getDeclaredMethod("getReporter");

            Principal reporter = (Principal) getReporter.invoke(issue);

            return new JiraUserWrapper(reporter);

        } catch (Exception e) {
        }

        // Reached when the lookup, call or wrapping fails, so callers get null instead of an
        // exception.
        return null;
    }

}
