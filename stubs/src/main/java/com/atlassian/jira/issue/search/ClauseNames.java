// Stand-in for Jira's ClauseNames: the JQL names of a field, one of them primary.
package com.atlassian.jira.issue.search;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class ClauseNames {

    private final String primaryName;
    private final Set<String> jqlFieldNames;

    public ClauseNames(String primaryName, String... otherNames) {
        this.primaryName = primaryName;
        Set<String> names = new LinkedHashSet<String>();
        names.add(primaryName);
        Collections.addAll(names, otherNames);
        this.jqlFieldNames = Collections.unmodifiableSet(names);
    }

    public String getPrimaryName() {
        return primaryName;
    }

    public Set<String> getJqlFieldNames() {
        return jqlFieldNames;
    }

    public boolean contains(String name) {
        for (String n : jqlFieldNames) {
            if (n.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return jqlFieldNames.toString();
    }
}
