// Stand-in for Jira's user properties: one in-memory property set per user key.
package com.atlassian.jira.user;

import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.module.propertyset.memory.MemoryPropertySet;

import java.util.HashMap;
import java.util.Map;

/**
 * Property sets live only in memory, unlike Jira, which stores user properties in its database.
 */
public class StubUserPropertyManager implements UserPropertyManager {
    private final Map<String, PropertySet> sets = new HashMap<>();

    public StubUserPropertyManager() {
    }

    public synchronized PropertySet getPropertySet(ApplicationUser user) {
        String key = user == null ? "" : user.getKey();
        PropertySet set = sets.get(key);
        if (set == null) {
            MemoryPropertySet memory = new MemoryPropertySet();
            memory.init(new HashMap(), new HashMap());
            set = memory;
            sets.put(key, set);
        }
        return set;
    }
}
