// Stand-in for a Crowd group: a group known by its name.
package com.atlassian.jira.security.groups;

import com.atlassian.crowd.embedded.api.Group;

public class StubGroup implements Group {
    private final String name;

    public StubGroup(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Group && name.equalsIgnoreCase(((Group) o).getName());
    }

    @Override
    public int hashCode() {
        return name.toLowerCase().hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
