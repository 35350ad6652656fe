// Stand-in for a Jira issue link type: id, name and its outward and inward descriptions.
package com.atlassian.jira.issue.link;

public class StubIssueLinkType implements IssueLinkType {
    private final Long id;
    private final String name;
    private final String outward;
    private final String inward;

    public StubIssueLinkType(Long id, String name, String outward, String inward) {
        this.id = id;
        this.name = name;
        this.outward = outward;
        this.inward = inward;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getOutward() {
        return outward;
    }

    public String getInward() {
        return inward;
    }
}
