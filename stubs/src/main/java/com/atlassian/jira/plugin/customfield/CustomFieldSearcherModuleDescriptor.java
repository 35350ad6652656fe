// Stand-in for Jira's CustomFieldSearcherModuleDescriptor: the module a custom field searcher comes from.
package com.atlassian.jira.plugin.customfield;

public class CustomFieldSearcherModuleDescriptor {

    private final String completeKey;
    private final String name;

    public CustomFieldSearcherModuleDescriptor(String completeKey, String name) {
        this.completeKey = completeKey;
        this.name = name;
    }

    public String getCompleteKey() {
        return completeKey;
    }

    public String getName() {
        return name;
    }
}
