// Stand-in for Jira's SimpleLinkFactory: makes the links of a web section for a user.
package com.atlassian.jira.plugin.webfragment;

import com.atlassian.jira.plugin.webfragment.descriptors.SimpleLinkFactoryModuleDescriptor;
import com.atlassian.jira.plugin.webfragment.model.SimpleLink;
import com.atlassian.jira.user.ApplicationUser;

import java.util.List;
import java.util.Map;

public interface SimpleLinkFactory {

    void init(SimpleLinkFactoryModuleDescriptor descriptor);

    List<SimpleLink> getLinks(ApplicationUser user, Map<String, Object> params);
}
