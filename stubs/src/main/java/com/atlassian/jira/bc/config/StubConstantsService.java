// Stand-in for Jira's ConstantsService: the statuses of the stand-in workflow.
package com.atlassian.jira.bc.config;

import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.bc.ServiceOutcomeImpl;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.issue.status.StubStatus;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.Collection;

public class StubConstantsService implements ConstantsService {
    public StubConstantsService() {
    }

    public ServiceOutcome<Collection<Status>> getAllStatuses(ApplicationUser user) {
        // Returns a copy of the fixed StubStatus.ALL and ignores the user; Jira returns the
        // configured statuses.
        return ServiceOutcomeImpl.<Collection<Status>>ok(new ArrayList<Status>(StubStatus.ALL));
    }
}
