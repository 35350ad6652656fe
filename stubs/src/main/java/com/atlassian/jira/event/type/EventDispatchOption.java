// Stand-in for Jira's EventDispatchOption: which event an issue update fires.
package com.atlassian.jira.event.type;

public final class EventDispatchOption {
    /**
     * Only this option exists; Jira also has DO_NOT_DISPATCH.
     */
    public static final EventDispatchOption ISSUE_UPDATED = new EventDispatchOption(EventType.ISSUE_UPDATED_ID);

    private final Long eventTypeId;

    private EventDispatchOption(Long eventTypeId) {
        this.eventTypeId = eventTypeId;
    }

    public Long getEventTypeId() {
        return eventTypeId;
    }
}
