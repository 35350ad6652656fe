// Stand-in for Jira's issue link types, in memory.
package com.atlassian.jira.issue.link;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class StubIssueLinkTypeManager implements IssueLinkTypeManager {
    private final List<StubIssueLinkType> types = new ArrayList<>();
    private long nextId = 10000;

    public StubIssueLinkTypeManager() {
    }

    public synchronized void createIssueLinkType(String name, String outward, String inward, String style) {
        // The style argument is dropped in this stub, whereas Jira stores it on the link type.
        types.add(new StubIssueLinkType(nextId++, name, outward, inward));
    }

    public synchronized Collection<IssueLinkType> getIssueLinkTypesByName(String name) {
        Collection<IssueLinkType> result = new ArrayList<>();
        for (StubIssueLinkType type : types) {
            if (type.getName().equals(name)) {
                result.add(type);
            }
        }
        return result;
    }
}
