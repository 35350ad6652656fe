// Stand-in for Jira's workflow: the statuses To Do, In Progress and Done, and the transitions
// between them (ids and names as a simple Jira workflow has them).
package com.atlassian.jira.issue.status;

import com.atlassian.jira.issue.status.category.StatusCategory;
import com.atlassian.jira.issue.status.category.StubStatusCategory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StubStatus implements Status {
    public static final StubStatus TO_DO = new StubStatus("10000", "To Do", 1L, StubStatusCategory.TO_DO);
    public static final StubStatus IN_PROGRESS = new StubStatus("3", "In Progress", 2L, StubStatusCategory.IN_PROGRESS);
    public static final StubStatus DONE = new StubStatus("10001", "Done", 3L, StubStatusCategory.DONE);
    public static final List<Status> ALL = Arrays.<Status>asList(TO_DO, IN_PROGRESS, DONE);

    /** Workflow transitions; a null "from" means from any other status. */
    public static final List<Transition> TRANSITIONS = Arrays.asList(
            new Transition(11, "To Do", null, TO_DO),
            new Transition(21, "In Progress", null, IN_PROGRESS),
            new Transition(31, "Done", null, DONE),
            new Transition(41, "Start Progress", TO_DO, IN_PROGRESS),
            new Transition(51, "Stop Progress", IN_PROGRESS, TO_DO),
            new Transition(61, "Resolve Issue", IN_PROGRESS, DONE),
            new Transition(71, "Reopen Issue", DONE, TO_DO));

    private final String id;
    private final String name;
    private final Long sequence;
    private final StatusCategory category;

    public StubStatus(String id, String name, Long sequence, StatusCategory category) {
        this.id = id;
        this.name = name;
        this.sequence = sequence;
        this.category = category;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Long getSequence() {
        return sequence;
    }

    public StatusCategory getStatusCategory() {
        return category;
    }

    /** The transitions open from a status. */
    public static List<Transition> transitionsFrom(Status status) {
        List<Transition> result = new ArrayList<>();
        for (Transition t : TRANSITIONS) {
            if ((t.from == null && t.to != status) || t.from == status) {
                result.add(t);
            }
        }
        return result;
    }

    public static Transition transition(int id) {
        for (Transition t : TRANSITIONS) {
            if (t.id == id) {
                return t;
            }
        }
        return null;
    }

    /** One workflow transition: its action id, name, and the statuses it goes from and to. */
    public static class Transition {
        public final int id;
        public final String name;
        public final Status from;
        public final Status to;

        public Transition(int id, String name, Status from, Status to) {
            this.id = id;
            this.name = name;
            this.from = from;
            this.to = to;
        }
    }
}
