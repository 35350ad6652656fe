// Stand-in for Jira's Status: an issue's workflow status.
package com.atlassian.jira.issue.status;

import com.atlassian.jira.issue.status.category.StatusCategory;

public interface Status {
    String getId();

    String getName();

    Long getSequence();

    StatusCategory getStatusCategory();
}
