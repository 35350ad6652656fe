// Stand-in for Jira's issue links: links as {source id, destination id, link type id}, in memory.
package com.atlassian.jira.issue.link;

import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.List;

public class StubIssueLinkManager implements IssueLinkManager {
    private final List<Long[]> links = new ArrayList<>();
    private volatile boolean linkingEnabled = true;

    public StubIssueLinkManager() {
    }

    public void setLinkingEnabled(boolean linkingEnabled) {
        this.linkingEnabled = linkingEnabled;
    }

    public boolean isLinkingEnabled() {
        return linkingEnabled;
    }

    public synchronized void createIssueLink(Long sourceIssueId, Long destinationIssueId, Long issueLinkTypeId,
            Long sequence, ApplicationUser user) throws CreateException {
        if (sourceIssueId == null || destinationIssueId == null || issueLinkTypeId == null) {
            throw new CreateException("An issue link needs a source, a destination and a type");
        }
        // The sequence and user are dropped in this stub, while Jira stores the sequence on the
        // link.
        links.add(new Long[] {sourceIssueId, destinationIssueId, issueLinkTypeId});
    }

    /** The links, each as {source issue id, destination issue id, link type id}. */
    public synchronized List<Long[]> getLinks() {
        return new ArrayList<>(links);
    }
}
