// Stand-in for Jira's ConstantsService: the issue constants a user may see.
package com.atlassian.jira.bc.config;

import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;

public interface ConstantsService {
    ServiceOutcome<Collection<Status>> getAllStatuses(ApplicationUser user);
}
