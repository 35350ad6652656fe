// Stand-in for Jira's SimpleLinkFactoryModuleDescriptor: a simple-link-factory module of a web section.
package com.atlassian.jira.plugin.webfragment.descriptors;

public class SimpleLinkFactoryModuleDescriptor {

    private final String completeKey;
    private final String section;
    private final int weight;

    public SimpleLinkFactoryModuleDescriptor(String completeKey, String section, int weight) {
        this.completeKey = completeKey;
        this.section = section;
        this.weight = weight;
    }

    public String getCompleteKey() {
        return completeKey;
    }

    public String getSection() {
        return section;
    }

    public int getWeight() {
        return weight;
    }
}
