// Stand-in for Jira's JiraPropertySetFactory: gives the property set of an entity name (and id).
package com.atlassian.jira.propertyset;

import com.opensymphony.module.propertyset.PropertySet;

public interface JiraPropertySetFactory {

    PropertySet buildCachingDefaultPropertySet(String entityName);

    PropertySet buildCachingDefaultPropertySet(String entityName, boolean bulkLoad);

    PropertySet buildCachingPropertySet(String entityName, Long entityId, boolean bulkLoad);
}
