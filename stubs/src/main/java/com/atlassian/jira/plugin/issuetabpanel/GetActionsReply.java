// Stand-in for Jira's GetActionsReply: the actions an issue tab panel shows.
package com.atlassian.jira.plugin.issuetabpanel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GetActionsReply {

    private final List<IssueAction> actions;

    private GetActionsReply(List<IssueAction> actions) {
        this.actions = Collections.unmodifiableList(actions);
    }

    public static GetActionsReply create(Iterable<? extends IssueAction> actions) {
        List<IssueAction> list = new ArrayList<IssueAction>();
        if (actions != null) {
            for (IssueAction action : actions) {
                list.add(action);
            }
        }
        return new GetActionsReply(list);
    }

    public List<IssueAction> actions() {
        return actions;
    }
}
