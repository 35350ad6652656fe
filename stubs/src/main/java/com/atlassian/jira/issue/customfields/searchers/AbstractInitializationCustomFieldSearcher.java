// Stand-in for Jira's AbstractInitializationCustomFieldSearcher: a searcher that builds its parts in init(CustomField).
package com.atlassian.jira.issue.customfields.searchers;

import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.plugin.customfield.CustomFieldSearcherModuleDescriptor;

public abstract class AbstractInitializationCustomFieldSearcher implements CustomFieldSearcher {

    private CustomFieldSearcherModuleDescriptor descriptor;

    @Override
    public void init(CustomFieldSearcherModuleDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    @Override
    public CustomFieldSearcherModuleDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public abstract void init(CustomField field);
}
