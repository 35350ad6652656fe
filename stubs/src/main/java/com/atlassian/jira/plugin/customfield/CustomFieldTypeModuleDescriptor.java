// Stand-in for Jira's CustomFieldTypeModuleDescriptor: the module a custom field type comes from.
package com.atlassian.jira.plugin.customfield;

public class CustomFieldTypeModuleDescriptor {

    private final String completeKey;
    private final String name;

    public CustomFieldTypeModuleDescriptor(String completeKey, String name) {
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
