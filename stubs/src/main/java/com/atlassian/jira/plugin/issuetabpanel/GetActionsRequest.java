// Stand-in for Jira's GetActionsRequest: the issue and user an issue tab panel renders for.
package com.atlassian.jira.plugin.issuetabpanel;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

public final class GetActionsRequest {

    private final Issue issue;
    private final ApplicationUser remoteUser;
    private final boolean showAll;

    public GetActionsRequest(Issue issue, ApplicationUser remoteUser, boolean showAll) {
        this.issue = issue;
        this.remoteUser = remoteUser;
        this.showAll = showAll;
    }

    public Issue issue() {
        return issue;
    }

    public ApplicationUser remoteUser() {
        return remoteUser;
    }

    public ApplicationUser loggedInUser() {
        return remoteUser;
    }

    public boolean isAnonymous() {
        return remoteUser == null;
    }

    public boolean isShowAll() {
        return showAll;
    }
}
